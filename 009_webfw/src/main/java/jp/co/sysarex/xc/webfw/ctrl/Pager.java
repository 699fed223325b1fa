/*
 * Paging state for list screens, kept as a form object so request values and FormBeanParser can
 * fill it. pageNo and visibleCount give the SQL window through getLimit and getOffset.
 * setRecordCount, which must be called after the total is known, derives pageMax and the visible
 * page-link range pageStart to pageEnd. getHRef writes the state back out as name-prefixed query
 * parameters so the next request can rebuild it. visibleCount must stay nonzero, because init and
 * setRecordCount divide by it.
 */
package jp.co.sysarex.xc.webfw.ctrl;

import java.util.ArrayList;

/**
 * <pre>
 * Pagerクラス
 * </pre>
 * 　　画面上にページ番号が表示されたり、次Nページ、前Nページ等の機能を実現するクラス。<br>
 * <br>
 * 　　検索の際に、=getLimit()= と、=getOffset()= で表示できるレコード数を<br>
 * 　　指定することで実現可能。画面上では、=setDefaultVisibleCount()=、=setPageNo()= で、<br>
 * 　　表示件数とINDEX番号を指定する。画面上に表示させるためのURLは、=getHRef()= で取得する。<br>
 * <br>
 *
 */
public class Pager extends FormObject
{
    //!!!!!! DO NOT CHANGE! SERIAL ID !!!!!!!!!!!
    private static final long serialVersionUID = -2277561191408129703L;

    /* 現在のページ */
    private int pageNo = 0;
    /* 読み込める件数 */
    private int visibleCount = 10;
    /* 前回表示ページ */
    private int prevPageNo = pageNo;
    /* 前回表示件数 */
    private int prevVisibleCount = 0;
    /* 読み込みフラグ */
    private int loadFlg = 0;
    /* 先頭レコードの位置 ( 初期値 -1 )*/
    private int recordNo = -1;
    /* 表示するページの一番前 */
    private int pageStart = 0;
    /* 表示するページの一番後ろ */
    private int pageEnd = 0;
    /* 最後ページ */
    private int pageMax = 0;
    /* 総レコード数 */
    private int recordCount = 0;
    /* 前Nページ */
    private int beforePageCount = 5;
    /* 後Nページ */
    private int afterPageCount = 5;

    /**
     * コンストラクタ。
     */
    public Pager()
    {
        // With the defaults (pageNo 0, recordNo -1), init leaves pageNo at 0.
        init();
    }

    /**
     * <pre>
     * 初期化。
     * </pre>
     * 　　画面フォームのInitタイミングで呼ばれる。<br>
     *
     */
    public void init()
    {
        if(this.pageNo < 0)
        {
            this.pageNo = 0;
        }
        // A nonnegative recordNo overrides pageNo: recordNo 25 with visibleCount 10 gives pageNo
        // 2. The default of -1 keeps pageNo as it was.
        if(this.recordNo >= 0
            )
        {
            this.pageNo = this.recordNo / this.visibleCount;
        }
    }

    public void setDefaultVisibleCount(int defaultVisibleCount)
    {
        // Applies only while loadFlg is 0, so a page size that came in with the request is not
        // replaced by the screen default.
        if(loadFlg == 0)
        {
            visibleCount = defaultVisibleCount;
            init();
        }
    }

    // 画面表示用リンクURL取得
    public String getHRef(String name, int pageNo)
    {
        ArrayList<String> param = new ArrayList<String>();
        param.add(name + ".visibleCount" + "=" + visibleCount);
        param.add(name + ".pageNo" + "=" + pageNo);
        // recordNo is always sent as -1 so that init keeps the pageNo carried in the link instead
        // of recomputing it.
        param.add(name + ".recordNo" + "=" + -1);
        param.add(name + ".prevPageNo" + "=" + prevPageNo);
        param.add(name + ".prevVisibleCount" + "=" + prevVisibleCount);
        param.add(name + ".loadFlg" + "=" + loadFlg);
        StringBuffer sb = new StringBuffer();
        for(int i = 0 ; i < param.size(); i++)
        {
            if(i != 0)
            {
                sb.append("&");
            }
            sb.append(param.get(i));
        }
        return sb.toString();
    }

    public int getLimit()
    {
        return visibleCount;
    }

    public int getOffset()
    {
        // Row offset of the current page: pageNo 3 with visibleCount 20 gives 60.
        return pageNo * visibleCount;
    }

    public int getPrevOffset()
    {
        return prevPageNo * prevVisibleCount;
    }

    public int getNo(int index)
    {
        // One-based row number across all pages: pageNo 2, visibleCount 10 and index 0 give 21.
        return ((pageNo * visibleCount) + index) + 1;
    }

    public void setRecordCount(int recordCount)
    {
        // 総レコード数設定
        this.recordCount = recordCount;
        // 最Maxページ
        this.pageMax = (recordCount - 1) / visibleCount;
        // 表示開始ページ
        this.pageStart = this.pageNo - this.beforePageCount;
        if(this.pageStart < 0)
        {
            this.pageStart = 0;
        }
        // 表示終了ページ
        this.pageEnd = this.pageStart + this.beforePageCount + this.afterPageCount;
        if(this.pageMax < this.pageEnd)
        {
            // はみ出しカット
            int endCutPageCount = this.pageEnd - this.pageMax;
            if(endCutPageCount > 0)
            {
                // 開始ページカット
                this.pageStart = this.pageStart - endCutPageCount;
                if(this.pageStart < 0)
                {
                    this.pageStart = 0;
                }
            }
            // 最後尾ページに設定
            this.pageEnd = this.pageMax;
        }
        // recordNo now holds the offset of the current page, so init, when it runs again, maps it
        // back to the same pageNo.
        this.recordNo = this.pageNo * this.visibleCount;
    }

    public boolean isPrev()
    {
        if(this.pageNo > 0)
        {
            return true;
        }
        else
        {
            return false;
        }
    }
    public boolean isNext()
    {
        // Correct only after setRecordCount has set pageMax; before that pageMax is 0 and there is
        // no next page.
        if(this.pageNo < this.pageMax)
        {
            return true;
        }
        else
        {
            return false;
        }
    }
    public boolean isNowPage(int pageIndex)
    {
        if(this.pageNo == pageIndex)
        {
            return true;
        }
        else
        {
            return false;
        }
    }

    /**
     * Tells whether a page-size choice equals the current visibleCount.
     */
    public boolean isSelected(int count)
    {
        if(this.visibleCount == count)
        {
            return true;
        }
        else
        {
            return false;
        }
    }


    public int getPageNo()
    {
        return pageNo;
    }

    public void setPageNo(int pageNo)
    {
        this.pageNo = pageNo;
    }

    public int getVisibleCount()
    {
        return visibleCount;
    }

    public void setVisibleCount(int visibleCount)
    {
        this.visibleCount = visibleCount;
    }

    public int getRecordNo()
    {
        return recordNo;
    }

    public void setRecordNo(int recordNo)
    {
        this.recordNo = recordNo;
    }

    public int getPageStart()
    {
        return pageStart;
    }

    public void setPageStart(int pageStart)
    {
        this.pageStart = pageStart;
    }

    public int getPageEnd()
    {
        return pageEnd;
    }

    public void setPageEnd(int pageEnd)
    {
        this.pageEnd = pageEnd;
    }

    public int getPageMax()
    {
        return pageMax;
    }

    public void setPageMax(int pageMax)
    {
        this.pageMax = pageMax;
    }

    public int getRecordCount()
    {
        return recordCount;
    }

    public int getPrevPageNo()
    {
        return prevPageNo;
    }

    public void setPrevPageNo(int prevPageNo)
    {
        this.prevPageNo = prevPageNo;
    }

    public int getPrevVisibleCount()
    {
        return prevVisibleCount;
    }

    public void setPrevVisibleCount(int prevVisibleCount)
    {
        this.prevVisibleCount = prevVisibleCount;
    }

    public int getBeforePageCount()
    {
        return beforePageCount;
    }

    public void setBeforePageCount(int beforePageCount)
    {
        this.beforePageCount = beforePageCount;
    }

    public int getAfterPageCount()
    {
        return afterPageCount;
    }

    public void setAfterPageCount(int afterPageCount)
    {
        this.afterPageCount = afterPageCount;
    }

    public int getLoadFlg()
    {
        return loadFlg;
    }

    public void setLoadFlg(int loadFlg)
    {
        this.loadFlg = loadFlg;
    }
}
