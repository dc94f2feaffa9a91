/*
 * Keeps one system's access-control model in memory and writes its form audit log. The constructor
 * checks which access tables exist, loads the groups, then attaches each permission row to its
 * group. Later calls work out a user's effective permission for a form, component, report or menu:
 * they take a single group's entry, or merge every group's entry over a baseline from
 * setDefaultPermissions. Log writes and user loads borrow a connection from the system and release
 * it in finally blocks. The groups map is shared by all callers: updateGroups replaces it under a
 * static lock, while getUser, addGroup and addUser lock on the instance.
 */
package wfr.com;

import java.io.Serializable;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import unnamed.a;

import wfr.database.DBConnection;
import wfr.exceptions.ExceptionMessage;
import wfr.exceptions.WFRException;
import wfr.exceptions.WFRUserNotLogged;
import wfr.sys.WFRData;
import wfr.util.Functions;
import wfr.util.Logger;

public class WFRAccess implements Serializable {
	private static final long serialVersionUID = -5682062339530519785L;
	
	/**
	 * Selector codes for the type argument of setAllPermission. They are final with constant
	 * initializers, so they can serve as case labels even though they are instance fields.
	 */
	public final int ENABLED = 1;
	public final int VISIBLE = 2;
	public final int READONLY = 3;
	public final int INCLUDE = 4;
	public final int DELETE = 5;
	
	private static Logger logger = Logger.getLogger(WFRAccess.class);
	/**
	 * Lock shared by every instance. Only updateGroups synchronizes on it; getUser, addGroup and
	 * addUser lock on the instance instead.
	 */
	private static Object syncGroupsMap = new Object();
	
	private HashMap<String, WFRAccessGroup> groups;
	private HashMap<String, WFRAccessUser> users;
	
	private DBConnection db;	
	private WFRSystem sys;
	private WFRAccessPermission defaultPerm;
	private DateFormat hf;
	
	/**
	 * Codes for groups and users created only in memory are incremented before use, so the first
	 * generated code of each kind is 900001.
	 */
	private int groupGeneratedCode = 900000, userGeneratedCode = 900000;
	/**
	 * The four table flags are overwritten in the constructor. logAutoincSupport stays false
	 * unless the log table's metadata says otherwise.
	 */
	private boolean groupTable = true, userTable = true, permissionTable = true, logTable = true, logAutoincSupport;
	
	public WFRAccess(WFRSystem sys, DBConnection db) throws Exception {		
		this.db = db;
		this.sys = sys;
		// The default permission is built before the tables are probed; the permission getters
		// return it for a null user or when no group entry exists.
		this.defaultPerm = WFRAccessPermission.getDefaultInstance(this);
		
		logger.info("", sys.getCode(), a.a(""));
		
		hf = new SimpleDateFormat(a.a(""));

		/**
		 * Inicializa as variáveis que indicam se as tabelas de grupos, usuários,
		 * permissões e log existem no banco de dados.
		 */
		this.groupTable = Functions.tableExists(a.a(""), db);
		this.userTable = Functions.tableExists(a.a(""), db);
		this.permissionTable = Functions.tableExists(a.a(""), db);
		this.logTable = Functions.tableExists(a.a(""), db);
	
		/**
		 * Caso exista a tabela de log, verifica se a sua primeira coluna
		 * é autoincremental.
		 */
		if(logTable) {
			// If the metadata lookup fails, logAutoincSupport stays false, so doLog takes its ids
			// from the database generator instead.
			ResultSet rs = null;
			try { 
				rs = db.getResultSet4Metadata(a.a(""));
				// Only the first column of the log table is checked for auto-increment.
				logAutoincSupport = rs.getMetaData().isAutoIncrement(1);
			}
			catch (Exception e){ 
				// Sem a informação, a coluna é tratada como não autoincremental
			}
			finally {
				DBConnection.close(rs);
			}
		}
		
		/**
		 * Cria os grupos e a lista de permissões.
		 */
		createGroups();
		// Groups must be loaded first, because createOnePermNew drops any permission row whose
		// group is not already in the map.
		createPermissions();
	}
	
	/**
	 * Indica se a tabela de log existe.
	 */
	public boolean hasLogTable() {
		return this.logTable;
	}
	
	/**
	 * Reads the form's logable flag through the instance's own connection, not a borrowed one.
	 */
	public boolean doLog(String codform) throws Exception{
		return sys.getForm(codform, db).getLogable();
	}

	/**
	 * Changes the form's logging flags through a borrowed access connection, which is released
	 * even when setLogable throws.
	 */
	public void logForm(DBConnection db, String codform, boolean logable, boolean log_details) throws Exception{
		DBConnection tempDB = sys.getAccessConnection(db);
		try {
			WFRForm form = sys.getForm(codform, tempDB);
			form.setLogable(logable, log_details, tempDB);
		}
		finally {
			sys.closeTempConnection(tempDB);
		}
	}
	
	/**
	 * Same as the four-argument form, with log_details set to false.
	 */
	public void logForm(DBConnection db, String codform, boolean logable) throws Exception{
		logForm(db, codform, logable, false);
	}
	
	/**
	 * Returns a fixed markup fragment when the form is logged, and an empty string otherwise.
	 */
	public String doHTMLLog(String codform) throws Exception{
		return (doLog(codform) ? a.a("") : "");
	}
	
	/**
	 * Works in two modes chosen by codigo_log. With -1 it inserts a new log row and returns its
	 * id. With any other value it appends the text to that existing row and returns codigo_log, or
	 * -1 when the row is not found. Failures are logged and swallowed, so callers get whatever
	 * log_id was reached, often -1.
	 */
	public int doLog(DBConnection db, WFRForm form, WFRData data, Date inicio, char tipo_op, String usuario, StringBuffer log, int codigo_log) throws Exception {
		int log_id = -1;
		
		// The client IP is read from the caller's connection before db is replaced by the access
		// connection on the next line.
		String ip = db.getWfreFile() != null ? db.getWfreFile().getParameter(a.a("")) : null;

		db = sys.getAccessConnection(db);	
		try {
			/**
			 * Insere um novo registro de log.
			 */
			if(codigo_log == -1) {
				ResultSet rs = data.getFormResultSet(form.getCodeStr());
				String ids = "", ids_values = "";
	    		// Builds the key names and key values joined by a separator. A key whose column
	    		// cannot be read is skipped, but the separator added before it stays. For keys A
	    		// and B that both read, ids becomes A, separator, B.
	    		for (int c = 0; c < form.getPrimaryKeys().size(); c++) {
		    		if (ids.length() != 0) {
		    			ids = ids + a.a("");
		    			ids_values = ids_values + a.a("");
		    		}
		   		
		    		try {
		    			ids_values = ids_values + rs.getString(form.getPrimaryKeys().get(c).toString());
		    			ids = ids + form.getPrimaryKeys().get(c).toString();
		    		}
		    		catch (Exception e) { }
	    		}
				
		    	String sql;
		    	// With auto-increment the database fills the id column; otherwise the statement
		    	// also takes the id as its first value.
		    	if (this.logAutoincSupport) {
		    		sql = a.a("");
		    	}
		    	else {
		    		sql = a.a("");
		    	}
	
				/* Cria a lista de valores do statement */
				ArrayList valores = new ArrayList(11);
				
				// The generator may return an Integer or another type; anything else is parsed
				// from its string form.
				if (!this.logAutoincSupport) {
					/* Sem suporte a autoincremento, obtém o código do log
					 * pelo gerador de códigos do banco de dados */
					Object id = db.getGenID(a.a(""), a.a(""), a.a(""));
					if (id instanceof Integer) {
						log_id = (Integer) id;
					}
					else {
						log_id = Integer.parseInt(id.toString());
					}
					valores.add(Integer.valueOf(log_id));					
				}
				
		    	// The IP is appended to the caller's own StringBuffer only when the advanced
		    	// property is on, after a newline if the buffer already has text.
		    	if (ip != null && Functions.stringToBoolean(sys.getAdvancedProperty(a.a("")))) {
		    		if (log.length() > 0) {
		    			log.append("\n");
		    		}
		    		
		    		log.append(a.a("") + ip);
		    	}
				
				// The value order must match the statement's placeholders: the optional id, then
				// date, time text, form code, description, operation, user, system code, key
				// names, key values and log text. That makes eleven values without auto-increment.
				valores.add(new java.sql.Date(inicio.getTime()));		          
				// hf is cloned because SimpleDateFormat is not thread-safe and this instance
				// serves concurrent callers.
				valores.add(((DateFormat) hf.clone()).format(inicio));
				valores.add(form.getCode());
				valores.add(form.getDescription());
				valores.add(String.valueOf(tipo_op));
				valores.add(usuario);
				valores.add(sys.getRealCode());
				valores.add(ids);
				valores.add(ids_values);
				valores.add(log.toString());
					
				/** Remove o espaço excedente no armazenamento dos valores no objeto
				 * ArrayList. */
				valores.trimToSize();
						
				/* Executa a inserção do log; com autoincremento, o código gerado é retornado */
				Object o = db.execInsertStatement(sql, a.a(""), this.logAutoincSupport ? a.a("") : null, valores, null);
				// With auto-increment, the returned generated key becomes log_id only when it is a
				// Number; otherwise log_id stays -1.
				if(this.logAutoincSupport) {
					if (o != null && o instanceof Number){
						log_id = ((Number) o).intValue();
					}
				}
			}
			else {
				// Update mode appends the new text to the stored text, with a newline only when
				// both are non-empty. Stored "A" plus "B" gives "A\nB"; stored null plus "B" gives
				// "B"; an empty buffer rewrites the stored text unchanged.
				ResultSet rs = db.getResultSet(a.a("") + codigo_log, 1);	
				/* Se encontrou o log já iniciado atualiza. */
				if(rs.next()){
					String log_string = rs.getString(a.a(""));
					
					if (log_string == null) {
						log_string = "";
					}
					
					if (log.length() > 0) {
						if (log_string.length() > 0) {
							log_string += "\n";
						}
						
						log_string +=  log.toString();
					}
					
					String str = a.a("") + codigo_log;
					PreparedStatement ps = db.getPreparedStatement(str);
					ps.setString(1, log_string);
					db.execStatement(ps);
					
					log_id = codigo_log;
				}
				DBConnection.close(rs);
			}
		}
		catch (Exception e) {
			// Any failure in either mode ends here and is not rethrown.
			logger.error("", sys.getCode(), a.a(""), e);
		}
		finally {
			sys.closeTempConnection(db);
		}
		
		return log_id;
	}
	
	/**
	 * Builds a user from login data without querying the user table, using the login as both login
	 * and name. A non-super user whose group is not loaded is rejected with WFRUserNotLogged.
	 */
	public WFRAccessUser getUser(String login, DBConnection db, int codgroup, char gender, int mituser, java.sql.Date dtlogin, boolean super_user) throws Exception {
		WFRAccessUser out = new WFRAccessUser(codgroup, login, login, gender, mituser, dtlogin);
		out.setRootManager(super_user);
		
		// Se não for usuário principal e o grupo não existir, o usuário é inválido
		WFRAccessGroup grupo = groups.get(String.valueOf(codgroup));
		if ((!super_user) && (grupo == null)) {
			throw new WFRUserNotLogged(ExceptionMessage.ERROR_INEXISTENT_GROUP_ON_AUTHENTICATE_EVENT);
		}
		out.addGroup(grupo);	
		
		return out;		
	}
	
	/**
	 * Loads the user row by login and returns null when there is none. It then attaches the user's
	 * groups for this system and the activities the user manages.
	 */
	public WFRAccessUser getUser(String login, DBConnection db) throws Exception {	
		db = sys.getAccessConnection(db);
		WFRAccessUser out = null;
		try{
			ResultSet rs_user = db.getResultSetParameterized(a.a(""), login);
			ResultSet rs_group = null;
			ResultSet rs_manage_on = null;
	    	try{
			    if(rs_user.next()) {
			    	out = new WFRAccessUser(rs_user.getInt(a.a("")), 
			    							rs_user.getString(a.a("")), 
			    						    rs_user.getString(a.a("")),
			    						    rs_user.getString(a.a("")).charAt(0),
			    						    rs_user.getInt(a.a("")),
			    						    rs_user.getDate(a.a("")));
			    	
			    	// The user becomes root manager when the flag column matches the fixed marker
			    	// value.
			    	out.setRootManager(rs_user.getString(a.a("")).equals(""));
			    	
			    	rs_group = db.getResultSetParameterized(a.a(""), rs_user.getLong(a.a("")), sys.getRealCode());
					
			    	while(rs_group.next()){
			    		String cod_grupo = rs_group.getString(a.a(""));
				    	// A group code missing from the map is fetched and cached. The check is
				    	// repeated under the instance lock so concurrent loads create only one
				    	// group object. Codes absent from the group table are skipped.
				    	WFRAccessGroup grupo = groups.get(cod_grupo);
	
				    	if(grupo == null){
				    		synchronized (this){
					    		grupo = groups.get(cod_grupo);
					    		if(grupo == null){
					    			ResultSet l_grupo_rs = null;
					    			try{
						    			l_grupo_rs = db.getResultSetParameterized(a.a(""), Long.parseLong(cod_grupo));
									    		if(l_grupo_rs.next()){
									    			String nome_grupo = l_grupo_rs.getString(a.a(""));
									    			grupo = new WFRAccessGroup(cod_grupo, nome_grupo);
									    			groups.put(cod_grupo, grupo);
									    		}	
					    			}
					    			finally{
					    				DBConnection.close(l_grupo_rs);
					    			}	
					    		}
				    		}
				    	}
				    	
				    	if(grupo != null){
					    	out.addGroup(grupo);
				    	}

			    	}
			    	//Verifica as atividades às quais o usuário tem acesso
					rs_manage_on = db.getResultSet(a.a("") + rs_user.getString(a.a("")));
					
					while(rs_manage_on.next()){
			    		// Only activity rows whose flag column matches the marker make the user
			    		// their manager.
			    		if(rs_manage_on.getString(a.a("")).equals("")){
			    			out.setManagerOf(rs_manage_on.getString(a.a("")));
			    		}
			    	}
			    }
	    	}
	    	finally{
	    		// All three result sets are passed to close together, including any that were
	    		// never opened.
	    		DBConnection.close(rs_user, rs_group, rs_manage_on);
	    	}
		}
		finally{
			sys.closeTempConnection(db);
		}

    	return out;
	}

	public WFRAccessGroup getGroup(String cod) {
		return groups.get(cod);
	}

	/**
	 * Returns the live field, so callers see in-place changes but keep the old map after
	 * updateGroups replaces it.
	 */
	public HashMap<String, WFRAccessGroup> getGroups(){
		return groups;
	}
	
	/**
	 * Creates a group in memory only; the first call returns 900001, the next 900002.
	 */
	public synchronized int addGroup(String name) throws Exception {
		groupGeneratedCode++;
		WFRAccessGroup group = new WFRAccessGroup(String.valueOf(groupGeneratedCode), name);
		groups.put(String.valueOf(groupGeneratedCode), group);
		return groupGeneratedCode;
	}
	
	/**
	 * Group code -1 creates a personal group named with a fixed prefix plus the login; any other
	 * code must name a loaded group or WFRException is thrown. Users are keyed by login, so a
	 * repeated login replaces the earlier entry. The user counter advances even when the call
	 * throws. Returns the group's code.
	 */
	public synchronized int addUser(int group_cod, String login, String name, char gender, int mituser, java.sql.Date login_date) throws Exception {		
		userGeneratedCode++;

		WFRAccessUser user = new WFRAccessUser(userGeneratedCode, login, name, gender, mituser, login_date);
		WFRAccessGroup group = null; 
		if (group_cod != -1) {
			group = getGroup(String.valueOf(group_cod));

			if(group == null) {
				throw new WFRException(ExceptionMessage.ERROR_GROUP_NOT_FOUND, group_cod);
			}
		}
		else {
			group = getGroup(String.valueOf(addGroup(a.a("") + login)));
		}
		group.addUser(user);
		user.addGroup(group);
		
		users.put(login, user);	
		return Integer.parseInt(group.getCode());
	}
	
	/**
	 * Linear scan comparing descriptions; it returns true at the first match.
	 */
	public boolean hasGroup(String name) {
		for(Iterator it = groups.values().iterator(); it.hasNext(); ) {
			WFRAccessGroup default_gr = (WFRAccessGroup)it.next();
			
			if(default_gr.getDescription().equals(name)) {
				return true;
			}
		}
		return false;
	}
	
	public boolean hasGroup(int code) {
		return groups.containsKey(String.valueOf(code));
	}

	/**
	 * Logins come out in the map's iteration order, which is not insertion order.
	 */
	public String[] getUsers() {
		String[] out = new String[users.values().toArray().length];
		Object[] obj = users.values().toArray();
		
		for(int c = 0; c < obj.length; c++) {						
			WFRAccessUser user = (WFRAccessUser)obj[c];
			out[c] = user.getLogin();
		}
		
		return out;
	}
	
	/**
	 * Get-or-create: a missing permission is built and stored on the group, so later calls return
	 * the same object. group_cod must name a loaded group.
	 */
	public WFRAccessPermission getGroupPermission(String group_cod, String type_perm, String proc_name, String activity, String component) {
		WFRAccessGroup group = groups.get(group_cod);
		WFRAccessPermission permission = group.getPermission(type_perm, proc_name, activity, component);
		
		if(permission == null) {
 			permission = WFRAccessPermission.getInstance(this, type_perm, proc_name, activity, component);			
			group.setPermission(permission);
		}
		
		return permission;
	}
	
	/**
	 * Both maps are created afresh and users starts empty. Without a group table the groups map
	 * stays empty.
	 */
	private void createGroups() throws Exception {
		groups = new HashMap<String, WFRAccessGroup>();
		users = new HashMap<String, WFRAccessUser>();

		if(groupTable) {
			ResultSet rs = null;
			try {
				rs = db.getResultSetParameterized(a.a(""), sys.getRealCode());	       
	    	
				while(rs.next()){
					WFRAccessGroup group = new WFRAccessGroup(rs.getString(a.a("")), rs.getString(a.a("")));
					groups.put(rs.getString(a.a("")), group);
				}
			}
			finally {
				DBConnection.close(rs);
			}
		}
	}
	
	private void createPermissions() throws Exception {
		if(permissionTable) {
			ResultSet rs = null;
			try {
				rs = db.getResultSet(a.a(""));
				while(rs.next()) {
					createOnePermNew(rs);
				}
			}
			finally {
				DBConnection.close(rs);
			}
		}
	}

	/**
	 * A null user gets the default permission. A user in several groups gets a new instance seeded
	 * by setDefaultPermissions and merged with each group's entry. A single group's entry is
	 * returned directly, falling back to the default when the group or its entry is null.
	 */
	public WFRAccessPermission getFormPermission(WFRAccessUser user, String form_name) throws Exception {
		WFRAccessPermission permission = null;

		if(user == null) {
			return defaultPerm;
		} 
		else {
			if (user.moreThanOneGroup()) {
				permission = WFRAccessPermission.getFormInstance(this, form_name);
				setDefaultPermissions(permission);
				for (Iterator it = user.getGroups().iterator(); it.hasNext();) {
					WFRAccessGroup group = (WFRAccessGroup) it.next();
					permission.merge(group.getFormPermission(form_name), defaultPerm);
				}
			} 
			else {
				WFRAccessGroup grupo = user.getGroup();
				WFRAccessPermission pervew = grupo == null ? this.defaultPerm : grupo.getFormPermission(form_name);
				permission = pervew;

				if (permission == null)
					permission = defaultPerm;
				else
					permission = pervew;
			}
		}
		return permission;
	}

	/**
	 * Resolves like getFormPermission, keyed by form and component.
	 */
	public WFRAccessPermission getComponentPermission(WFRAccessUser user, String form_name, String comp_name) throws Exception {
		
		WFRAccessPermission permission = null;
		
		if(user == null) {
			return defaultPerm;
		}
		else {
			
			if(user.moreThanOneGroup()) {	
				permission = WFRAccessPermission.getComponentInstance(this, form_name, comp_name);
				List grupoList = user.getGroups();
				setDefaultPermissions(permission);
				for (Iterator it = grupoList.iterator(); it.hasNext();) {
					WFRAccessGroup grupo = (WFRAccessGroup) it.next();
					permission.merge(grupo.getComponentPermission(form_name,
							comp_name), defaultPerm);
				}
				
			}
			else {
				WFRAccessGroup grupo = user.getGroup();
				WFRAccessPermission pervew = grupo == null ? this.defaultPerm : grupo.getComponentPermission(form_name, comp_name);
		 		
				permission = pervew;
				
				if(permission == null) { 
	 				permission = defaultPerm;
				}else{
					permission = pervew;
				}	
			}
		}
		return permission;
	}

	/**
	 * Resolves like getFormPermission, keyed by report name.
	 */
	public WFRAccessPermission getReportPermission(WFRAccessUser user, String report_name) throws Exception {
		WFRAccessPermission permission = null;

		if(user == null) {
			return defaultPerm;
		}
		else {
			if(user.moreThanOneGroup()) {
				permission = WFRAccessPermission.getReportInstance(this, report_name);
				setDefaultPermissions(permission);
				for (Iterator it = user.getGroups().iterator(); it.hasNext();) {
					WFRAccessGroup group = (WFRAccessGroup) it.next();
					permission.merge(group.getReportPermission(report_name), defaultPerm);
				}
			}
			else {
				WFRAccessGroup grupo = user.getGroup();
				WFRAccessPermission pervew = grupo == null ? this.defaultPerm : grupo.getReportPermission(report_name); 
				permission = pervew;

				if(permission == null) { 
	 				permission = defaultPerm;
				}else{
					permission = pervew;
				}
			}
		}
		return permission;
	}
	
	/**
	 * Resolves like getFormPermission, keyed by menu name.
	 */
	public WFRAccessPermission getMenuPermission(WFRAccessUser user, String combar_name) throws Exception {
		WFRAccessPermission permission = null;

		if(user == null) {
			return defaultPerm;
		}
		if(user.moreThanOneGroup()) {
			permission = WFRAccessPermission.getMenuInstance(this, combar_name);
			setDefaultPermissions(permission);
			
			for (Iterator it = user.getGroups().iterator(); it.hasNext();) {
				WFRAccessGroup group = (WFRAccessGroup) it.next();
				permission.merge(group.getMenuPermission(combar_name), defaultPerm);
			}
		}	
		else {
			WFRAccessGroup grupo = user.getGroup();
			WFRAccessPermission pervew = grupo == null ? this.defaultPerm : grupo.getMenuPermission(combar_name);
			
			permission = pervew;

			if(permission == null) { 
				permission = defaultPerm;
			}else{
				permission = pervew;
			}
		}
		return permission;
	}

	public WFRAccessPermission getDefaultPermission(){
		return defaultPerm;
	}
	
	/**
	 * Sets the merge baseline. When the system uses group default permissions, everything starts
	 * denied and read-only, so each merge has to grant rights; otherwise everything starts
	 * granted.
	 */
	public void setDefaultPermissions(WFRAccessPermission permission) {
		if(sys.useGroupsDefaultPermission()) {
			permission.setVisible(false);
			permission.setEnabled(false);
			permission.setReadOnly(true);
			permission.setInclude(false);
			permission.setDelete(false);
		}
		else {
			permission.setVisible(true);
			permission.setEnabled(true);
			permission.setReadOnly(false);
			permission.setInclude(true);
			permission.setDelete(true);
		}	
	}
	
	/**
	 * Rows whose group is not loaded, or for which getInstance returns null, are ignored. The
	 * read-only column is mapped through a comparison with a fixed value before it is set.
	 */
	private void createOnePermNew(ResultSet rs) throws Exception {
		WFRAccessGroup group = groups.get(rs.getString(a.a("")));
	
		if(group != null) {
			WFRAccessPermission oneperm = WFRAccessPermission.getInstance(this, rs.getString(a.a("")), rs.getString(a.a("")), rs.getString(a.a("")), rs.getString(a.a("")));
			if(oneperm != null) {
				oneperm.setCode(rs.getInt(a.a("")));
				oneperm.setEnabled(rs.getString(a.a("")));
				oneperm.setVisible(rs.getString(a.a("")));
				oneperm.setReadOnly(rs.getString(a.a("")).equals("") ? "" : "");
				oneperm.setInclude(rs.getString(a.a("")));
				oneperm.setDelete(rs.getString(a.a("")));
				
				group.setPermission(oneperm);
			}
		}
	}
	
	public boolean hasGroupTable() {
		return groupTable;
	}
	
	public boolean hasUser(String username) {
		return users.containsKey(username);
	}
	
	/**
	 * Returns true as soon as any group's menu entry reports restrictions; groups with no entry
	 * are skipped.
	 */
	public boolean hasMenuRestrictions(String menu_name) {
		Collection permissions = groups.values();
		
		boolean hasrest = false;
		
		for(Iterator it = permissions.iterator(); it.hasNext(); ) {
			WFRAccessPermission perm = ((WFRAccessGroup)it.next()).getMenuPermission(menu_name);
			if(perm == null) {
				continue;
			}
			
			hasrest = hasrest || perm.hasRetrictions();
			if(hasrest) {
				break;
			}
		}
		
		return hasrest;
	}
	
	/**
	 * Works like hasMenuRestrictions, checking component entries for the form.
	 */
	public boolean hasComRestrictions(String form_name, String component_name) {
		Collection permissions = groups.values();
		
		boolean hasrest = false;
		
		for(Iterator it = permissions.iterator(); it.hasNext(); ) {
			WFRAccessPermission perm = ((WFRAccessGroup)it.next()).getComponentPermission(form_name, component_name);
			if(perm == null) {
				continue;
			}
			
			hasrest = hasrest || perm.hasRetrictions();
			if(hasrest) {
				break;
			}
		}
		
		return hasrest;
	}
	
	/**
	 * For every group, copies the five flags from the first object's permission to the second's,
	 * creating either one if absent. The second is then saved through home's connection.
	 */
	public void copyPermTo(WFRData home, String obj1_pa, String obj1_na, String obj1_aa, String obj1_ca, String obj2_pa, String obj2_na, String obj2_aa, String obj2_ca) 
	throws Exception {
		Object[] grupos = groups.values().toArray();
		
		for(int c = 0; c < grupos.length; c++) {
			
			/* Obtém a permissão do primeiro objeto. */
			WFRAccessPermission perm1 = getGroupPermission(((WFRAccessGroup)grupos[c]).getCode(), obj1_pa, obj1_na, obj1_aa, obj1_ca);

			/* Copia as permissões a serem aplicadas. */
			WFRAccessPermission perm2 = getGroupPermission(((WFRAccessGroup)grupos[c]).getCode(), obj2_pa, obj2_na, obj2_aa, obj2_ca);
			
			perm2.setEnabled(perm1.getEnabled());
			perm2.setVisible(perm1.getVisible());
			perm2.setReadOnly(perm1.getReadOnly());
			perm2.setInclude(perm1.getInclude());
			perm2.setDelete(perm1.getDelete());
			
			/* Aplica a permissão ao segundo objeto. */
			perm2.updatePermission(home.connection(), ((WFRAccessGroup)grupos[c])); 
		}
	}
	
	/**
	 * The type argument selects one flag through the selector constants. With toggle the flag is
	 * flipped and always saved; otherwise it is saved only if value differs. For example, enabled
	 * already true with value true saves nothing. An unknown type changes nothing.
	 */
	public void setAllPermission(WFRData home, String type_perm_or_proc_name, String proc_name_or_activity, String activity, String component, int type, boolean value, boolean toggle) throws Exception {
		Object[] grupos = groups.values().toArray();
	
		for(int c = 0; c < grupos.length; c++) {
			WFRAccessPermission perm = getGroupPermission(((WFRAccessGroup)grupos[c]).getCode(), type_perm_or_proc_name, proc_name_or_activity, activity, component);
			
			boolean up_perm = false;
			
			/* Verifica o tipo. */
			switch(type) {
				case ENABLED:
					if(toggle) {
						perm.setEnabled(!perm.getEnabled());
						up_perm = true;
					}
					else {
						up_perm = value != perm.getEnabled();
						perm.setEnabled(value);
					}
					break;
				case VISIBLE:
					if(toggle) {
						perm.setVisible(!perm.getVisible());
						up_perm = true;
					}
					else {
						up_perm = value != perm.getVisible();
						perm.setVisible(value);
					}
					break;
				case READONLY:
					if(toggle) {
						perm.setReadOnly(!perm.getReadOnly());
						up_perm = true;
					}
					else {
						up_perm = value != perm.getReadOnly();
						perm.setReadOnly(value);
					}
					break;
				case INCLUDE:
					if(toggle) {
						perm.setInclude(!perm.getInclude());
						up_perm = true;
					}
					else {
						up_perm = value != perm.getInclude();
						perm.setInclude(value);
					}
					break;
				case DELETE:
					if(toggle) {
						perm.setDelete(!perm.getDelete());
						up_perm = true;
					}
					else {
						up_perm = value != perm.getDelete();
						perm.setDelete(value);
					}
					break;
			}
			
			if(up_perm) {
				/* Atualiza a permissão. */
				perm.updatePermission(home.connection(), (WFRAccessGroup)grupos[c]);
			}
		}
	}
	
	/**
	 * Rebuilds the group map from the database. Groups already in memory with a matching code are
	 * kept, so their permissions and users survive. Groups missing from the table are dropped,
	 * including generated ones, and new codes arrive empty.
	 */
	public void updateGroups(DBConnection db) throws Exception {
		synchronized(syncGroupsMap){
			if(groupTable) {
				DBConnection tempDB = sys.getAccessConnection(db);			
				try {
					HashMap<String, WFRAccessGroup> temp = new HashMap<String, WFRAccessGroup>();
					ResultSet rs = null;
					
					try {
						rs = tempDB.getResultSetParameterized(a.a(""), sys.getRealCode());	       
			    	
						while(rs.next()){
							WFRAccessGroup group = new WFRAccessGroup(rs.getString(a.a("")), rs.getString(a.a("")));
							temp.put(group.getCode(), group);
						}
						
						for(Iterator it = groups.values().iterator(); it.hasNext(); ) {
							WFRAccessGroup gr = (WFRAccessGroup)it.next();
							
							if(temp.containsKey(gr.getCode())) {
								temp.put(gr.getCode(), gr);
							}
						}
						
						// The map is swapped only after it is fully built, so readers never see a
						// half-filled map.
						groups = temp;
					}
					finally {
						DBConnection.close(rs);
					}		
				}
				finally {
					sys.closeTempConnection(tempDB);
				}
			}
		}		
	}
	
	public WFRSystem getSystem() {
		return sys;
	}

	public boolean hasUserTable() {
		return userTable;
	}
	
	public boolean hasPermissionTable() {
		return permissionTable;
	}
}
