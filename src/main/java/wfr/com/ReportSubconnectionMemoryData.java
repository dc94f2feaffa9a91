/*
 * Writes one properties file per subconnection into the memory report folder, attaches each file
 * to that subconnection's DBConnection, and records the written paths. It also builds a report
 * string in downloadURL. Both execute variants run the same loop. The no-argument one pairs each
 * subconnection name with its local file path. The request variant turns each path into an encoded
 * download link carrying a hash of the path and the session. deleteSubconnectionsFile later
 * removes the files recorded by the most recent execute.
 */
package wfr.com;

import java.io.File;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

import unnamed.a;

import wfr.database.DBConnection;
import wfr.sys.HTMLInterface.HTMLDownload;
import wfr.sys.HTMLInterface.HTMLInterface;
import wfr.sys.WFRData;
import wfr.util.Functions;
import wfr.util.RandomGUID;
import wfr.util.Settings;

public class ReportSubconnectionMemoryData extends ReportSubconnectionData
{
    private WFRData data;
    /**
     * Local paths written by the latest execute; it starts as an immutable empty list so
     * getSubconnections and deleteSubconnectionsFile work before any execute.
     */
    private List<String> subconnections; 
    
    ReportSubconnectionMemoryData(WFRSystem sys, WFRData data)
    {super(sys);
     this.data=data;
     this.subconnections=Collections.emptyList();
    }    
    public void execute() throws Exception
    {StringBuilder report=new StringBuilder();
     List<String> connections=system.getSubConnectionsName();
     // With no subconnection names, the recorded list keeps its previous value and downloadURL
     // becomes an empty string.
     if (connections!=null && !connections.isEmpty())
     {String dir=Functions.getMemoryReportSubconnectionFolder(system);
      this.subconnections=new ArrayList<String>(connections.size());
      // When data is null the recorded list is still replaced by a new empty one, so earlier paths
      // are forgotten.
      if (data!=null)
      {
       for (String subconnection : connections)
       {      
        // The separator goes only between entries, never before the first one.
        if (report.length()>0)
            report.append(a.a(""));
        String file=RandomGUID.newGUID()+a.a("");
        String url=dir+a.a("")+file;
        DBConnection dbc=data.connection().getSubconnection(subconnection);
        WFREFile wfrefile=new WFREFile(system, dbc.getProperties());
        // The file is saved before it is attached to the connection, so the connection only ever
        // receives a file already on disk.
        wfrefile.saveNewWFREFile(dir, file);
        dbc.setWfreFile(wfrefile);
        // The local path is recorded, not a URL, because deleteSubconnectionsFile deletes by these
        // paths.
        subconnections.add(url);
        report.append(subconnection).append("").append(url);
       }
      }
     } 
     this.downloadURL=report.toString();
    }
    @Override
    public void execute(HttpServletRequest request) throws Exception
    {StringBuilder report=new StringBuilder();
     List<String> connections=system.getSubConnectionsName();
     if (connections!=null && !connections.isEmpty())
     {String session=Functions.getSessionID(request);
      // The session suffix is prefixed only when a session id exists, otherwise nothing is
      // appended.
      session=session.length()>0?a.a("")+session:"";
      this.subconnections=new ArrayList<String>(connections.size());
      String dir=Functions.getMemoryReportSubconnectionFolder(system);
      if (data!=null)
      {if (request==null)
        request=HTMLInterface.CURRENT_REQUEST.get();
       String urlbase=Functions.getURL(request);
       for (String subconnection : connections)
       {      
        if (report.length()>0)
            report.append(a.a(""));
        String file=RandomGUID.newGUID()+a.a("");
        String url=dir+a.a("")+file;
        DBConnection dbc=data.connection().getSubconnection(subconnection);
        WFREFile wfrefile=new WFREFile(system, dbc.getProperties());
        wfrefile.saveNewWFREFile(dir, file);
        dbc.setWfreFile(wfrefile);
        subconnections.add(url);
        // url is rebuilt only after the local path was added to the list, so the list keeps paths
        // while the report gets links made of the base URL, a download request, a hash of the
        // local path and the subconnection name.
        url=urlbase+a.a("")+HTMLDownload.createRequest(url)+a.a("")+Functions.hashCode(url)+a.a("")+subconnection;
        // The session is appended before encoding, so the whole link is encoded with
        // Settings.CHARSET as a single value.
        url=URLEncoder.encode(Functions.adjustReportDir(url)+session, Settings.CHARSET);
        report.append(subconnection).append("").append(url);
       }
      }
     }
     this.downloadURL=report.toString();
    }
    @Override
    public List<String> getSubconnections()
    {return subconnections;
    }
    @Override
    public void deleteSubconnectionsFile()
    {for (String filename : getSubconnections())
         new File(filename).delete();
    }    
}
