/*
 * Stand-in for the salary platform library's result of a fetch item check, which no registry
 * serves.
 */
package kd.swc.hsbp.common.vo;

import java.util.List;

/**
 * 取数项目校验结果：结果编码和已被使用的取数项目
 */
public class FetchItemCheckResultVo {

    private final String result;

    private final List<String> fetchItemList;

    public FetchItemCheckResultVo(String result, List<String> fetchItemList) {
        this.result = result;
        this.fetchItemList = fetchItemList;
    }

    public String getResult() {
        return result;
    }

    public List<String> getFetchItemList() {
        return fetchItemList;
    }
}
