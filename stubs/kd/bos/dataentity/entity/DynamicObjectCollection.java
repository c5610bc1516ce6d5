/*
 * Stand-in for the host platform's collection of data objects (entry rows), which no registry
 * serves.
 */
package kd.bos.dataentity.entity;

import java.util.ArrayList;

/**
 * 数据对象集合
 */
public class DynamicObjectCollection extends ArrayList<DynamicObject> {

    private static final long serialVersionUID = 1L;
}
