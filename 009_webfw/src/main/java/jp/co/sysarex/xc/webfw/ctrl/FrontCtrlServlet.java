/*
 * Plain front servlet that passes every GET and POST to one shared ActionController without any
 * container objects. Its init does nothing, so no startup work happens here, unlike in the
 * Tomcat-specific variant.
 */
package jp.co.sysarex.xc.webfw.ctrl;

import java.io.IOException;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import jp.co.sysarex.xc.webfw.log.XCWebFwLog;

/**
 * <pre>
 * アプリケーションコントローラ。
 * </pre>
 * <br>
 *
 */
public class FrontCtrlServlet extends HttpServlet
{
    //!!!!!! DO NOT CHANGE! SERIAL ID !!!!!!!!!!!
    private static final long serialVersionUID = 1L;

    private ActionController appCtrl = new ActionController();

    public void init(ServletConfig config) throws ServletException
    {
    }

    protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException
    {
        try
        {
            // Exceptions are only logged; the container sees a normal return.
            appCtrl.doProcess(request, response);
        }
        catch(Exception e)
        {
            XCWebFwLog.error(e);
        }
    }

    protected void doPost(HttpServletRequest request, HttpServletResponse response)throws ServletException, IOException
    {
        try
        {
            appCtrl.doProcess(request, response);
        }
        catch(Exception e)
        {
            XCWebFwLog.error(e);
        }
    }

    public void destroy()
    {
        super.destroy();
    }
}
