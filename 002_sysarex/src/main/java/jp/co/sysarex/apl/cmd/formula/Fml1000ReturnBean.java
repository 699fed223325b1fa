/*
 * Callback a calling screen's bean implements to receive the saved expression.
 */
package jp.co.sysarex.apl.cmd.formula;

public interface Fml1000ReturnBean {

    void setFmlReturnValue(String execExpr);
}
