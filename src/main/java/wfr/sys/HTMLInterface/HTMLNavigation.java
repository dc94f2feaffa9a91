/*
 * Pages through a ResultSet for a form or component. It prints up to PAGE_SIZE rows through an
 * HTMLNavigationShow, then navigation controls as HTML or XML. The cursor is left on the last row
 * shown, and the page arithmetic on the next request starts from there.
 */
package wfr.sys.HTMLInterface;

import java.io.PrintWriter;
import java.sql.ResultSet;

import javax.servlet.http.HttpServletRequest;

import unnamed.a;

import wfr.com.WFRComponent;
import wfr.com.WFRForm;
import wfr.com.WFRSystem;
import wfr.sys.WFRData;

public class HTMLNavigation 
{
	private WFRSystem sys = null;
	private String id = null , cid = null;
	/**
	 * Each flag is true when that move is unavailable; the setters store the opposite of their
	 * argument.
	 */
	private boolean first = false , previous = false , next = false , last = false;
	private HTMLInterface htmli = null;
	private WFRData data = null;
	private HTMLNavigationShow show = null;
	private PrintWriter out = null;
	/**
	 * Rows per page; must be positive, since zero makes the modulo in the last-page branch throw
	 * ArithmeticException.
	 */
	private int PAGE_SIZE = 0;	
	public static final int NAV_TYPE_TABLE = 1;
	public static final int NAV_TYPE_XML = 2;
	public static final int NAV_TYPE_CUST = 3;
	private int navType = HTMLNavigation.NAV_TYPE_TABLE;
	
	public HTMLNavigation(HTMLInterface htmli,HTMLNavigationShow show,int tamPag,WFRData data,WFRSystem sys,Object obj,ResultSet rs, String action,PrintWriter out) 
	throws Exception
	{
		this.htmli = htmli;
		this.data = data;
		this.sys = sys;
		this.show = show;
		this.out = out;
		PAGE_SIZE = tamPag;
		
		if(action.length() == 0)
			action = a.a("");
		// For a form, id is its code and cid is empty; for a component, id is its form's code and
		// cid its own code. Any other obj type throws ClassCastException.
		if(obj instanceof WFRForm)
		{
			id = "" + ((WFRForm)obj).getCode();
			cid = "";
		}
		else
		{
			id = (((WFRComponent)obj).getForm()).getCode() + "";
			cid = ((WFRComponent)obj).getCode() + "";
		}
	}
	
	public boolean next()
	{
		return next;
	}
	public void setNext(boolean b)
	{
		next = !b;
	}
	public boolean previous()
	{
		return previous;
	}
	public void setPrevious(boolean b)
	{
		previous = !b;
	}
	public boolean first()
	{
		return first;
	}
	public void setFirst(boolean b)
	{
		first = !b;
	}
	public boolean last()
	{
		return last;
	}
	public void setLast(boolean b)
	{
		last = !b;
	}
	public void setPrintWriter(PrintWriter out)
	{
		this.out = out;
	}
	public void setNavigationType(int navType)
	{
		this.navType = navType;
	}
	public void navigateResults(String key,String action,int contentType,HttpServletRequest req) throws Exception
	{
		ResultSet rs = null;
		// 1: form result set, 2: object result set
		if(contentType == 1)
			rs = data.getFormResultSet(key, req);
		if(contentType == 2)
			rs = data.getObjectResultSet(key);
		// Repositions so the page containing the current cursor row is shown again.
		if(action.compareToIgnoreCase(a.a("")) == 0|| action.compareToIgnoreCase(a.a("")) == 0)
			this.gotoFirstFromPage(rs);
		if(rs != null && action.compareToIgnoreCase(a.a("")) == 0)
			rs.beforeFirst();
		// Last page: for 25 rows and PAGE_SIZE 10, resto 5 puts the cursor on row 20 so rows 21-25
		// are read; for 30 rows resto becomes 10 and rows 21-30 are read.
		if(rs != null && action.compareToIgnoreCase(a.a("")) == 0)
		{
			rs.last();
			int resto = rs.getRow() % PAGE_SIZE;
			if(resto == 0)	// exact multiple: step back a whole page
				resto = PAGE_SIZE;
			rs.absolute(rs.getRow() - resto);
		}
		// Previous page, counted from the last row shown: at row 20 resto is 0 and target 0, so
		// rows 1-10 follow; at row 25 resto is 5 and target 10, so rows 11-20 follow.
		if(rs != null && action.compareToIgnoreCase(a.a("")) == 0)
		{
			if(rs.isAfterLast())
				rs.last();
			int resto = rs.getRow() % PAGE_SIZE;
			int coisa = 2;
			if(resto > 0) 
				coisa = 1;
			int target = rs.getRow() - PAGE_SIZE*coisa - resto;
			if(target <= 0) 
				rs.beforeFirst();
			else
			{
				rs.beforeFirst();
				rs.absolute(target);
			}
			
		}
		int i;
		
		// With several rows per page, sitting before row 1 before reading means the page starts at
		// row 1; with one row per page this is checked after reading instead.
		if(this.PAGE_SIZE > 1)
		{
			try
			{
				if(rs != null)
					first = rs.isBeforeFirst() || rs.isFirst();
				previous = first;
			}
			catch(Exception ex)
			{}
		}
		
		if(navType == NAV_TYPE_TABLE) 
		{
			out.println(a.a(""));
		}
		this.show.showResultsTop();
			
		i = 0;
		try
		{
			if(rs != null)
			{
				do
				{
					if(!rs.next())
						break;
					i ++;
					this.show.showResult(rs);
				}
				while(i < this.PAGE_SIZE);
			}
		}
		catch(Exception ex)
		{}
		if(this.PAGE_SIZE == 1)
		{
			try
			{
				if(rs != null)
					first = rs.isBeforeFirst() || rs.isFirst();
				previous = first;
			}
			catch(Exception ex)
			{}
		}
		
		try
		{
			if(rs != null)
			{
				// Peeks one row ahead; if it exists, steps back so the cursor stays on the last
				// row shown. A failure counts as no next row.
				next = !rs.next();
				if(!next)
					rs.previous();
			}
		}
		catch(Exception ex)
		{
			next = true;
		}
		last = next;
		this.show.showResultsDown();
		if(navType == NAV_TYPE_TABLE)
		{
			// Controls are drawn unless all four moves are unavailable, which happens when the
			// whole set fit on one page.
			if(!(first && previous && next && last))
			{
				out.println(a.a(""));
				out.println(a.a(""));
				out.println("");
		
				designNavigation(first,previous,next,last);
		
				out.println("");	
				out.println(a.a(""));
				out.println(a.a(""));
			}
		}
		else if(navType == NAV_TYPE_XML)
		{
			out.print(a.a(""));
			xmlNavigation(a.a(""),first);
			xmlNavigation(a.a(""),previous);
			xmlNavigation(a.a(""),next);
			xmlNavigation(a.a(""),last);
			out.print(a.a(""));
		}
		else if(navType == NAV_TYPE_CUST)
		{
			
		}
	} 

	private void designNavigation(boolean f,boolean p,boolean n,boolean l) throws Exception
	{
		String eventHTML = a.a("")+sys+a.a("")+id+a.a("")+f+a.a("")+
		p+a.a("")+n+a.a("")+l+a.a("");
		out.println(eventHTML);
	}
	/**
	 * Writes one XML entry for a navigation action, with resp set only when that move is
	 * unavailable, plus the system, form and component codes.
	 */
	private void xmlNavigation(String nav,boolean fim)
	{
		String resp = "";
		if(fim)
			resp = a.a("");
		out.print(a.a("")+nav+a.a("")+resp+a.a("")+sys.getCode()+
				a.a("")+id+a.a("")+cid+a.a("")+nav+a.a("")+nav+a.a(""));
	}
	public HTMLInterface getHtmli() {
		return htmli;
	}

	public void gotoFirstFromPage(ResultSet rs)
	{
		// -10, -1 and -9 are only markers; a positive row is the one case that repositions, and
		// any SQL failure leaves the cursor where it was.
		int rsRow = -10;
		try
		{
			if(rs != null)
			{
				if(rs.isAfterLast()) 
					rs.last(); // move back onto the last row
				if(rs.isBeforeFirst()) // cursor before the first row
					rsRow = -1;
				else if(rs.isAfterLast()) // if no results
					rsRow = -9;
				else
					rsRow = rs.getRow(); // any row in the table
				if(rsRow > 0)
				{
					// Moves to the end of the preceding page so the next read shows the page
					// holding the row: row 25 with PAGE_SIZE 10 goes to row 20, row 20 goes to row
					// 10, row 10 goes before the first row.
					int resto = rs.getRow() % PAGE_SIZE;
					int result = rs.getRow() / PAGE_SIZE;
					if(resto == 0) 
						result = result - 1;
					if(result == 0) 
						rs.beforeFirst();
					else
						rs.absolute(result*PAGE_SIZE);
				}
			}
		}
		catch(Exception ex)	
		{}
	}
}
