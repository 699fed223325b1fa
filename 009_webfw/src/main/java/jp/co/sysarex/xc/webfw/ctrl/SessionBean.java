/*
 * Serializable holder linking a session key to an ActionInfo and its input and output form beans.
 */
package jp.co.sysarex.xc.webfw.ctrl;

import java.io.Serializable;

/**
 * <pre>
 * セッションBean
 * </pre>
 *
 */
public class SessionBean implements Serializable
{
    private static final long serialVersionUID = -4746434773439764662L;

    public String sessionKey = null;
    public ActionInfo action = null;
    public FormBean inBean = null;
    public FormBean outBean = null;

    /**
     * Protected, so only subclasses or classes in this package create instances.
     */
    protected SessionBean()
    {
    }
}
