/*
 * Stand-in for the salary platform library's validator base, which no registry serves. Its
 * callers show no base check, so it adds none.
 */
package kd.swc.hsbp.opplugin.validator;

import kd.bos.entity.validate.AbstractValidator;

/**
 * 薪酬数据校验器基类
 */
public class SWCDataBaseValidator extends AbstractValidator {

    @Override
    public void validate() {
    }
}
