/*
 * Stand-in for the host platform's wrapper of one data entity of an operation, which no registry
 * serves.
 */
package kd.bos.entity;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 操作的单个数据实体
 */
public class ExtendedDataEntity {

    private final DynamicObject dataEntity;

    public ExtendedDataEntity(DynamicObject dataEntity) {
        this.dataEntity = dataEntity;
    }

    public DynamicObject getDataEntity() {
        return dataEntity;
    }
}
