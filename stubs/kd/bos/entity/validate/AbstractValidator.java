/*
 * Stand-in for the host platform's operation validator base, which no registry serves: the host
 * sets the data entities, operation key and option, calls validate() and shows the messages that
 * it recorded.
 */
package kd.bos.entity.validate;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.OperateOption;
import kd.bos.entity.ExtendedDataEntity;

/**
 * 操作校验器基类
 */
public abstract class AbstractValidator {

    public static final String ERROR = "Error";

    public static final String FATAL_ERROR = "FatalError";

    private ExtendedDataEntity[] dataEntities;

    private String operateKey;

    private OperateOption option = new OperateOption();

    private final List<Message> messages = new ArrayList<>();

    public abstract void validate();

    public ExtendedDataEntity[] getDataEntities() {
        return dataEntities;
    }

    public void setDataEntities(ExtendedDataEntity[] dataEntities) {
        this.dataEntities = dataEntities;
    }

    public String getOperateKey() {
        return operateKey;
    }

    public void setOperateKey(String operateKey) {
        this.operateKey = operateKey;
    }

    public OperateOption getOption() {
        return option;
    }

    public void setOption(OperateOption option) {
        this.option = option;
    }

    public void addErrorMessage(ExtendedDataEntity dataEntity, String text) {
        messages.add(new Message(dataEntity, ERROR, text));
    }

    public void addFatalErrorMessage(ExtendedDataEntity dataEntity, String text) {
        messages.add(new Message(dataEntity, FATAL_ERROR, text));
    }

    /**
     * The messages recorded so far, in the order they were added.
     */
    public List<Message> getMessages() {
        return messages;
    }

    /**
     * 校验信息：所属数据实体、级别和内容
     */
    public static class Message {

        private final ExtendedDataEntity dataEntity;

        private final String level;

        private final String text;

        Message(ExtendedDataEntity dataEntity, String level, String text) {
            this.dataEntity = dataEntity;
            this.level = level;
            this.text = text;
        }

        public ExtendedDataEntity getDataEntity() {
            return dataEntity;
        }

        public String getLevel() {
            return level;
        }

        public String getText() {
            return text;
        }
    }
}
