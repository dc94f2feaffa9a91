package wfr.rules;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import unnamed.a;

import wfr.com.WFRSystem;
import wfr.exceptions.ExceptionMessage;
import wfr.exceptions.WFRException;
import wfr.sys.HTMLInterface.HTMLInterface;
import wfr.util.Functions;
import wfr.util.Settings;

/**
 * The ProfileManager WFR profile facility manager. Records the coverage and execution time of rule flows and their expressions per
 * session, allowing the profiling to be paused or cancelled.
 */
public class ProfileManager {

   /**
    * Marks the start of the rule flow in the Profile Manager.
    *
    * @param rule
    * Rule to be marked.
    */
   public synchronized void markFlowStart(WFRRule rule) {

      // Does not run if it is in pause
      // ----------------------------------------------------------------------
      if (paused) {
         return;
      }

      // Collects start
      // ----------------------------------------------------------------------
      long startTime = System.nanoTime();
      ProfileFlow flow = new ProfileFlow();
      flow.id = getNextId();
      flow.RID = rule.getRID();
      flow.description = rule.getRuleName();
      flow.startTime = startTime;

      // Assign parent ID
      // ----------------------------------------------------------------------
      if (rule.getParent() != null) {
         flow.parentId = rule.getParent().getProfileFlow().lastProcess.id;
      }
      rule.setProfileFlow(flow);

      // Adds the flow to the list
      // ----------------------------------------------------------------------
      profileData.add(flow);
   }

   /**
    * Marks the end of the flow.
    * 
    * @param rule
    * Rule to be marked.
    */
   public synchronized void markFlowEnd(WFRRule rule) {

      // Does not run if it is in pause
      // ----------------------------------------------------------------------
      if (paused) {
         return;
      }

      // Collects end time
      // ----------------------------------------------------------------------
      long endTime = System.nanoTime();

      // Assign end
      // ----------------------------------------------------------------------
      rule.getProfileFlow().endTime = endTime;
      rule.getProfileFlow().executed = true;
   }

   /**
    * Mark the start of the decision expression in performance.
    * 
    * @param rule
    * Rule to be marked
    * @param name
    * command name
    * @param description
    * command description
    */
   public synchronized boolean markDecisionStart(WFRRule rule, String name, String description) {

      // Does not run if it is in pause
      // ----------------------------------------------------------------------
      if (paused) {
         return true;
      }

      // Collects the start time
      // ----------------------------------------------------------------------
      long startTime = System.nanoTime();
      ProfileExpression exp = new ProfileExpression();
      exp.id = getNextId();
      exp.parentId = rule.getProfileFlow().id;
      exp.name = name;
      exp.description = description;
      exp.startTime = startTime;
      exp.type = "";

      // Assigns the end of flow
      // ----------------------------------------------------------------------
      rule.getProfileFlow().lastProfileDecision = exp;
      rule.getProfileFlow().lastProcess = exp;

      // Assigns the expression to the list
      // ----------------------------------------------------------------------
      profileData.add(exp);

      return true;
   }

   /**
    * Mark the end of the decision expression in performance.
    * 
    * @param rule
    * Rule to be marked.
    */
   public synchronized boolean markDecisionEnd(WFRRule rule, boolean result) {

      // Does not run if it is in pause
      // ----------------------------------------------------------------------
      if (paused) {
         return result;
      }

      // Collects end time
      // ----------------------------------------------------------------------
      long endTime = System.nanoTime();

      // Assigns the end of the expression
      // ----------------------------------------------------------------------
      rule.getProfileFlow().lastProfileDecision.endTime = endTime;
      rule.getProfileFlow().lastProfileDecision.executed = true;

      return result;
   }

   /**
    * Mark the start of the return expression in the zone of performance.
    * 
    * @param rule
    * Rule to be marked.
    * @param name
    * command name
    * @param description
    * command description
    */
   public synchronized boolean markReturnStart(WFRRule rule, String name, String description) {

      // Does not run if it is in pause
      // ----------------------------------------------------------------------
      if (paused) {
         return true;
      }

      // Collects the start time
      // ----------------------------------------------------------------------
      long startTime = System.nanoTime();
      ProfileExpression exp = new ProfileExpression();
      exp.id = getNextId();
      exp.parentId = rule.getProfileFlow().id;
      exp.name = name;
      exp.description = description;
      exp.startTime = startTime;
      exp.type = "";

      // Assigns the end of flow
      // ----------------------------------------------------------------------
      rule.getProfileFlow().lastProfileReturn = exp;
      rule.getProfileFlow().lastProcess = exp;

      // Assigns the expression to the list
      // ----------------------------------------------------------------------
      profileData.add(exp);

      return true;
   }

   /**
    * Mark the end of the return expression in the performance area.
    * 
    * @param rule
    * Rule to be marked.
    */
   public synchronized Variant markReturnEnd(WFRRule rule, Variant result) {

      // Does not run if it is in pause
      // ----------------------------------------------------------------------
      if (paused) {
         return result;
      }

      // Collects end time
      // ----------------------------------------------------------------------
      long endTime = System.nanoTime();

      // Assigns the end of the expression
      // ----------------------------------------------------------------------
      rule.getProfileFlow().lastProfileReturn.endTime = endTime;
      rule.getProfileFlow().lastProfileReturn.executed = true;

      return result;
   }

   /**
    * Marks the beginning of the loop in the performance zone.
    * 
    * @param rule
    * Rule to be marked
    * @param name
    * command name
    * @param description
    * command description
    */
   public synchronized boolean markLoopStart(WFRRule rule, String name, String description) {

      // Does not run if it is in pause
      // ----------------------------------------------------------------------
      if (paused) {
         return true;
      }

      // Collects the start time
      // ----------------------------------------------------------------------
      long startTime = System.nanoTime();
      ProfileExpression exp = new ProfileExpression();
      exp.id = getNextId();
      exp.parentId = rule.getProfileFlow().id;
      exp.name = name;
      exp.description = description;
      exp.startTime = startTime;
      exp.type = "";

      // Assigns the end of flow
      // ----------------------------------------------------------------------
      rule.getProfileFlow().lastProfileLoop = exp;
      rule.getProfileFlow().lastProcess = exp;

      // Assigns the expression to the list
      // ----------------------------------------------------------------------
      profileData.add(exp);

      return true;
   }

   /**
    * Mark the end of the loop of expression in the performance zone.
    * 
    * @param rule
    * Rule to be marked.
    */
   public synchronized boolean markLoopEnd(WFRRule rule, boolean result) {

      // Does not run if it is in pause
      // ----------------------------------------------------------------------
      if (paused) {
         return result;
      }

      // Collects end time
      // ----------------------------------------------------------------------
      long endTime = System.nanoTime();

      // Assigns the end of the expression
      // ----------------------------------------------------------------------
      rule.getProfileFlow().lastProfileLoop.endTime = endTime;
      rule.getProfileFlow().lastProfileLoop.executed = true;

      return result;
   }

   /**
    * Tag the beginning of the expression in performance.
    * 
    * @param rule
    * Rule to be marked.
    * @param name
    * command name
    * @param description
    * command description
    */
   public synchronized void markExpressionStart(WFRRule rule, String name, String description, String type) {

      // Does not run if it is in pause
      // ----------------------------------------------------------------------
      if (paused) {
         return;
      }

      // Collects the start time
      // ----------------------------------------------------------------------
      long startTime = System.nanoTime();
      ProfileExpression exp = new ProfileExpression();
      exp.id = getNextId();
      exp.parentId = rule.getProfileFlow().id;
      exp.name = name;
      exp.description = description;
      exp.startTime = startTime;
      exp.type = type;

      // Assigns the end of flow
      // ----------------------------------------------------------------------
      rule.getProfileFlow().lastProfileExpression = exp;
      rule.getProfileFlow().lastProcess = exp;

      // Assigns the expression to the list
      // ----------------------------------------------------------------------
      profileData.add(exp);
   }

   /**
    * Mark the end of the expression in performance.
    * 
    * @param rule
    * Rule to be marked.
    */
   public synchronized void markExpressionEnd(WFRRule rule) {

      // Does not run if it is in pause
      // ----------------------------------------------------------------------
      if (paused) {
         return;
      }

      // Collects end time
      // ----------------------------------------------------------------------
      long endTime = System.nanoTime();

      // Assigns the end of the expression
      // ----------------------------------------------------------------------
      rule.getProfileFlow().lastProfileExpression.endTime = endTime;
      rule.getProfileFlow().lastProfileExpression.executed = true;
   }

   /**
    * Get the next record ID.
    * 
    * @return next record ID
    */
   public synchronized long getNextId() {
      return ++idRegister;
   }

   /**
    * Array of profile data captured.
    */
   private List<ProfileData> profileData = Collections.synchronizedList(new ArrayList<ProfileData>(1000));

   /**
    * Profile data recorded for each flow or expression.
    */
   public abstract class ProfileData implements Comparable<ProfileData> {

      // ----------------------------------------------------------------------
      //
      // Public Member
      //
      // ----------------------------------------------------------------------

      /**
       * Public identity.
       */
      public long id;

      /**
       * Parent identity public.
       */
      public long parentId;

      /**
       * Public description.
       */
      public String description = "";

      /**
       * Execution public flag.
       */
      public boolean executed;

      /**
       * Public start time.
       */
      public long startTime;

      /**
       * Public end time.
       */
      public long endTime;

      // ----------------------------------------------------------------------
      //
      // Public Methods
      //
      // ----------------------------------------------------------------------

      /**
       * Return the tag name.
       * 
       * @return Tag name.
       */
      public abstract String getTagName();

      /**
       * Return the XML representation of additional attributes.
       * 
       * @return XML representation of additional attributes.
       */
      public String getExtraAttributes() {
         return null;
      }

      /**
       * Return the profile data in XML format.
       * 
       * @return Profile data in XML format.
       */
      public String toXML() {
         String extraAttributes = getExtraAttributes();
         StringBuilder xml = new StringBuilder();
         xml.append(a.a("")).append(getTagName()).append(a.a("")).append(id);
         xml.append(a.a("")).append(parentId).append(a.a(""));
         xml.append(a.a("")).append(Functions.stringToXMLString(description)).append(a.a(""));
         xml.append((extraAttributes != null ? extraAttributes : "")).append(a.a(""));
         xml.append(a.a("")).append(startTime).append(a.a(""));
         xml.append((endTime > 0 ? endTime : System.nanoTime())).append(a.a(""));
         xml.append(executed).append(a.a(""));
         return xml.toString();
      }

      public void appendtoXML(StringBuilder xml) {
         String extraAttributes = getExtraAttributes();
         xml.append(a.a("")).append(getTagName()).append(a.a("")).append(id);
         xml.append(a.a("")).append(parentId).append(a.a(""));
         xml.append(a.a("")).append(Functions.stringToXMLString(description)).append(a.a(""));
         xml.append((extraAttributes != null ? extraAttributes : "")).append(a.a(""));
         xml.append(a.a("")).append(startTime).append(a.a(""));
         xml.append((endTime > 0 ? endTime : System.nanoTime())).append(a.a(""));
         xml.append(executed).append(a.a(""));
      }

      /**
       * Compare two ProfileData objects.
       * 
       * @param pd
       * Object to the compared ProfileData
       * @return<br>
       *        0 -&gt; equals
       */
      public int compareTo(ProfileData pd) {
         if (this.id == pd.id) {
            return 0;
         } else if (this.id > pd.id) {
            return 1;
         } else {
            return -1;
         }
      }
   }

   /**
    * Profile data recorded for each rule.
    */
   public class ProfileFlow extends ProfileData {

      // ----------------------------------------------------------------------
      //
      // Public Member
      //
      // ----------------------------------------------------------------------

      /**
       * Public rule ID.
       */
      public int RID;

      /**
       * Exclusive decision profile data for executed rule.
       */
      public ProfileExpression lastProfileDecision;

      /**
       * Exclusive Return profile data for executed rule.
       */
      public ProfileExpression lastProfileReturn;

      /**
       * Exclusive loop profile data for executed rule.
       */
      public ProfileExpression lastProfileLoop;

      /**
       * Generic expression profile data for executed rule.
       */
      public ProfileExpression lastProfileExpression;

      /**
       * Last executed profile data for rule.
       */
      public ProfileExpression lastProcess;

      /**
       * Recycle counter.
       */
      public long recycleCounter;

      // ----------------------------------------------------------------------
      //
      // Public Methods
      //
      // ----------------------------------------------------------------------

      /**
       * Return the XML representation of additional attributes.
       * 
       * @return XML representation of additional attributes.
       */
      @Override
      public String getExtraAttributes() {
         return new StringBuilder().append(a.a("")).append(RID).append(a.a("")).append(recycleCounter).append(a.a("")).toString();
      }

      /**
       * Return the tag name.
       * 
       * @return Tag name.
       */
      @Override
      public String getTagName() {
         return a.a("");
      }

      /**
       * Return the profile data in XML format.
       * 
       * @return Profile data in XML format.
       */
      @Override
      public String toString() {
         return toXML();
      }
   }

   /**
    * Profile data captured for each expression.
    */
   public class ProfileExpression extends ProfileData {

      // ----------------------------------------------------------------------
      //
      // Public Member
      //
      // ----------------------------------------------------------------------

      /**
       * Public name.
       */
      public String name;

      /**
       * Public type.
       */
      public String type;

      // ----------------------------------------------------------------------
      //
      // Public Methods
      //
      // ----------------------------------------------------------------------

      /**
       * Return the XML representation of additional attributes.
       * 
       * @return XML representation of additional attributes.
       */
      @Override
      public String getExtraAttributes() {
         return new StringBuilder().append(a.a("")).append(name).append(a.a("")).append(type).append(a.a("")).toString();
      }

      /**
       * Return the tag name.
       * 
       * @return Tag name.
       */
      @Override
      public String getTagName() {
         return a.a("");
      }

      /**
       * Return the profile data in a String.
       * 
       * @return Profile data in String.
       */
      @Override
      public String toString() {
         return toXML();
      }
   }

   /**
    * SessionID profiling.
    */
   private String sessionID;

   /**
    * Register id (PK), shared by the Profile Manager.
    */
   private long idRegister;

   /**
    * Profiling start time.
    */
   private long startTime;

   /**
    * Profiling end time.
    */
   private long endTime;

   /**
    * Define whether the Profile Manager is active.
    */
   private boolean active;

   /**
    * Define whether the Profile Manager is paused.
    */
   private boolean paused;

   /**
    * WFRSystem.
    */
   private WFRSystem system;

   /**
    * Profile Manager instances per system code, keyed by session ID.
    */
   private final static Map<String, Map<String, ProfileManager>> profileManagers = new HashMap<String, Map<String, ProfileManager>>();

   /**
    * Identifies the sessionID of the instance shared among all users in development mode.
    */
   public static final String GLOBAL_SESSION_ID = "00000000000000000000000000000000";

   /**
    * Empty default value.
    */
   private static final String MAKER_USER_AGENT = "";

   /**
    * Member that indicates whether the instance belongs to the global profiler.
    */
   private boolean global;

   /**
    * Host member of the executed system.
    */
   private String host = MAKER_USER_AGENT;

   /**
    * User who marked the test.
    */
   private String userName = MAKER_USER_AGENT;

   /**
    * User agent for the test.
    */
   private String userAgent;

   /**
    * Profiling time.
    */
   private Date date;

   /**
    * Simple date format.
    */
   private static SimpleDateFormat DATE_FORMAT = new SimpleDateFormat(a.a(""));

   /**
    * This member indicates whether the Profile Manager is in full development mode, that is, profiling is performed for all sessions.
    */
   private boolean developmentMode;

   /**
    * Sets the host member of the executed system.
    * 
    * @param value
    * Host member of the system executed.
    */
   public void setHost(String value) {
      if (!global) {
         this.host = value;
      }
   }

   /**
    * Sets the userName member of the profiling.
    * 
    * @param value
    * User that marked the profiling.
    */
   public void setUserName(String value) {
      if (!global) {
         this.userName = value;
      }
   }

   /**
    * Set the userAgent member of the profiling.
    * 
    * @param value
    * User agent of the profiling.
    */
   public void setUserAgent(String value) {
      if (!global) {
         this.userAgent = value;
      }
   }

   /**
    * Sets the date member of the profiling.
    * 
    * @param value
    * Date of profiling.
    */
   public void setDate(Date value) {
      if (!global) {
         this.date = value;
      }
   }

   /**
    * Sets the system member of the profiling.
    * 
    * @param value
    * System member of the profiling.
    */
   public void setSystem(WFRSystem value) {
      this.system = value;
   }

   /**
    * Returns the host member of the executed system.
    * 
    * @return Host member of the executed system.
    */
   public String getHost() {
      return host;
   }

   /**
    * Returns the userName member of the profiling.
    * 
    * @return userName member of profiling.
    */
   public String getUserName() {
      return userName;
   }

   /**
    * Returns the userAgent member of the profiling.
    * 
    * @return userAgent member of profiling.
    */
   public String getUserAgent() {
      return userAgent;
   }

   /**
    * Returns the date of the profiling.
    * 
    * @return Date of profiling.
    */
   public Date getDate() {
      return date;
   }

   /**
    * Returns the system member current markup.
    * 
    * @return System Markup member.
    */
   public WFRSystem getSystem() {
      return system;
   }

   /**
    * Sets the profiling end time, useful for storing collected data.
    * 
    * @param endTime
    * Profiling end time.
    */
   public void setEndTime(long endTime) {
      this.endTime = endTime;
   }

   /**
    * Sets the profiling start time, useful for storing collected data.
    * 
    * @param startTime
    * Profiling start time.
    */
   public void setStartTime(long startTime) {
      this.startTime = startTime;
   }

   public boolean isPaused() {
      return paused;
   }

   public void setPaused(boolean value) {
      if (active) {
         this.paused = value;
      }
   }

   public synchronized int size() {
      return profileData.size();
   }

   public synchronized String snapshot() {
      return snapshot(0, size());
   }

   public synchronized String snapshot(int from, int to) {

      // Do not generate profiling if disabled
      // --------------------------------------------------------------------------
      if (active) {
         endTime = System.nanoTime();
         String xml = toXML(from, to);
         endTime = 0;
         return xml;
      } else {
         return "";
      }
   }

   public synchronized String start() throws Exception {
      startTime = System.nanoTime();
      return setActive(true);
   }

   public synchronized String finish() throws Exception {

      // Do not generate profiling if disabled
      // --------------------------------------------------------------------------
      if (active) {
         endTime = System.nanoTime();
         String xml = toXML();
         setActive(false);
         return xml;
      } else {
         return "";
      }
   }

   public void abort() throws Exception {
      if (active) {
         setActive(false);
      }
   }

   public boolean isActive() {
      return active;
   }

   public synchronized String setActive(boolean value) throws Exception {

      // Profiling requires Enterprise version
      // --------------------------------------------------------------------------
      if (!WFRSystem.isEnterpriseType()) {
         return Functions.exceptionToXML(new WFRException(ExceptionMessage.ERROR_UPGRADE_ENTERPRISE_VERSION), system.getResources());
      }

      // Profiling cannot be activated while the debugger is active for the session.
      // --------------------------------------------------------------------------
      if (value) {
         DebugManager dm = DebugManager.getDebugManager(sessionID, system);
         if (dm.isActive()) {
            return Functions.exceptionToXML(new WFRException(ExceptionMessage.ERROR_DEBUG_PROFILE_ON_ACTIVATION), system.getResources());
         }
      }

      // The state only changes in development mode; deactivation clears the collected data.
      // --------------------------------------------------------------------------
      if (developmentMode && this.active != value) {
         this.active = value;
         if (!value) {
            ProfileManager m = getManagers(getSystem()).get(getSessionID());
            if (m != null) {
               m.profileData.clear();
            }
         }
      }

      return "";
   }

   /**
    * Checks the security of the executed operation.
    * 
    * @throws Exception
    * It is thrown when the validation does not pass.
    */
   public static void validateSecurity() throws Exception {
      HttpServletRequest request = HTMLInterface.CURRENT_REQUEST.get();
      if (request != null) {
         if (!"".equals(request.getHeader(a.a("")))) {
            throw new WFRException(ExceptionMessage.ERROR_DENIED_ACCESS);
         }
      } else {
         throw new WFRException(ExceptionMessage.ERROR_DENIED_ACCESS);
      }
   }

   public boolean isGlobal() {
      return global;
   }

   /**
    * Returns the development mode of the Profile Manager.
    * 
    * @return Indicates whether the Profile Manager is configured to generate data for all active sessions.
    */
   public boolean isDevelopmentMode() {
      return developmentMode;
   }

   /**
    * Sets whether the Profile Manager is in full development mode, that is, it is profiling for all active sessions.
    * 
    * @param developmentMode
    * Indicates whether the Profile Manager is configured to generate data for all active sessions.
    */
   public void setDevelopmentMode(boolean developmentMode) throws Exception {
      if (this.developmentMode != developmentMode) {
         if (!developmentMode && active) {
            setActive(false);
         }
         this.developmentMode = developmentMode;
      }
   }

   @Override
   public String toString() {
      return toXML();
   }

   public synchronized String toXML() {
      return toXML(0, size());
   }

   public synchronized String toXML(int from, int to) {
      int size = size();

      if (from < 0) {
         from = 0;
      }
      if (to > size) {
         to = size;
      }

      StringBuilder xml = new StringBuilder().append(a.a("")).append(Settings.CHARSET).append(a.a(""));

      xml.append(a.a("")).append(getSessionID());
      xml.append(a.a("")).append(getStartTime());
      xml.append(a.a("")).append(getEndTime());
      xml.append(a.a("")).append(from);
      xml.append(a.a("")).append(to);
      xml.append(a.a("")).append((to - from));
      xml.append(a.a("")).append(size).append(a.a(""));

      // Data collected
      // --------------------------------------------------------------------------
      for (int i = from; i < to; i++) {
         try {
            ProfileData pd = profileData.get(i);
            pd.appendtoXML(xml);
            xml.append("\n");
         } catch (Exception e) {
            // Entries that fail to serialize are skipped
         }
      }

      xml.append(a.a(""));

      return xml.toString();
   }

   public long getStartTime() {
      return startTime;
   }

   public long getEndTime() {
      return endTime;
   }

   public String getSessionID() {
      return sessionID;
   }

   /**
    * Returns the current profile meter instance for the session ID.
    * 
    * @return A profile meter instance linked to the sessionID.
    */
   public static final synchronized ProfileManager getMyProfileManager(WFRSystem system, String sessionID) {
      ProfileManager profileManager = getManagers(system).get(sessionID);
      if (profileManager == null) {
         profileManager = addProfileManager(system, sessionID);
      }
      return profileManager;
   }

   /**
    * Returns the global instance of the profile meter.
    * 
    * @return Global profile meter, created if it does not exist yet.
    */
   public static final ProfileManager getGlobalProfileManager(WFRSystem system) {
      return getProfileManager(system, GLOBAL_SESSION_ID);
   }

   public static final synchronized ProfileManager getProfileManager(WFRSystem system, String sessionID) {
      ProfileManager m = getManagers(system).get(sessionID);
      if (!sessionID.equals(GLOBAL_SESSION_ID)) {
         ProfileManager g = getGlobalProfileManager(system);
         if (m == null) {
            m = addProfileManager(system, sessionID);
         }
         if (m.isActive()) {
            return m;
         }
         if (g.isActive()) {
            return g;
         }
         return m;
      } else {
         if (m == null) {
            m = addProfileManager(system, sessionID);
         }
         return m;
      }
   }

   private static final synchronized Map<String, ProfileManager> getManagers(WFRSystem system) {
      Map<String, ProfileManager> managers = profileManagers.get(system.getCode());
      if (managers == null) {
         managers = new HashMap<String, ProfileManager>();
         profileManagers.put(system.getCode(), managers);
      }
      return managers;
   }

   public static final synchronized void removeProfileManager(WFRSystem system, String sessionID) {
      getManagers(system).remove(sessionID);
   }

   private static final synchronized ProfileManager addProfileManager(WFRSystem system, String sessionID) {
      ProfileManager p = new ProfileManager(system);
      p.setSessionID(sessionID);
      getManagers(system).put(sessionID, p);
      if (sessionID.equals(GLOBAL_SESSION_ID)) {
         p.global = true;
         p.host = MAKER_USER_AGENT;
         p.userName = MAKER_USER_AGENT;
         p.userAgent = MAKER_USER_AGENT;
         p.date = new Date();
         p.developmentMode = true;
      }
      return p;
   }

   private void setSessionID(String sessionID) {
      this.sessionID = sessionID;
   }

   public static synchronized String getActiveSessions(WFRSystem system) {
      StringBuilder xml = new StringBuilder().append(a.a("") + Settings.CHARSET + a.a(""));

      xml.append(a.a(""));

      ProfileManager global = getGlobalProfileManager(system);

      Collection<ProfileManager> managers = getManagers(system).values();

      for (Iterator<ProfileManager> iterator = managers.iterator(); iterator.hasNext();) {
         ProfileManager pm = iterator.next();
         if (pm.isDevelopmentMode() && !pm.getSessionID().equals(ProfileManager.GLOBAL_SESSION_ID)) {
            xml.append(a.a("")).append(pm.getSessionID());
            xml.append(a.a("")).append(pm.isActive());
            xml.append(a.a("")).append(pm.isPaused()).append(a.a(""));
            xml.append(Functions.formatMessage(a.a(""), pm.getHost()));
            xml.append(Functions.formatMessage(a.a(""), Functions.stringToXMLString(pm.getUserName())));
            xml.append(Functions.formatMessage(a.a(""), DATE_FORMAT.format(pm.getDate())));
            xml.append(Functions.formatMessage(a.a(""), Functions.stringToXMLString(pm.getUserAgent())));
            xml.append(a.a(""));
         }
      }

      xml.append(a.a("")).append(global.isActive());
      xml.append(a.a("")).append(global.isPaused()).append(a.a(""));
      xml.append(Functions.formatMessage(a.a(""), global.getHost()));
      xml.append(Functions.formatMessage(a.a(""), global.getUserName()));
      xml.append(Functions.formatMessage(a.a(""), DATE_FORMAT.format(global.getDate())));
      xml.append(Functions.formatMessage(a.a(""), global.getUserAgent()));
      xml.append(a.a(""));

      xml.append(a.a(""));

      return xml.toString();
   }

   private ProfileManager(WFRSystem system) {
      date = new Date();
      global = false;
      setSystem(system);
   }
}
