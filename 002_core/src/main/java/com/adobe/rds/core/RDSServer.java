/*
 * Serializable settings for one RDS server: address, credentials, timeout, SSL choice and a list
 * of client/server directory mappings. The setters for host, port, context root, user name and
 * password reset the authenticated flag. RDSCommandProcessor.checkAuthentication reads that flag,
 * so the next command after such a change authenticates again. Each mapping is a Map that must
 * hold values under both view keys, checked before it is added or replaced. getURLString assembles
 * the base URL from protocol, host, port and context root.
 */
package com.adobe.rds.core;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

public class RDSServer implements Serializable {
    /**
     * For serialization.
     */
    public static final long serialVersionUID=1L;

    // server name
    private String description;

    // server connection params
    private String hostName;
    /**
     * The no-argument constructor sets this to 80, and getURLString leaves the port out when the
     * effective port is 80.
     */
    private int port;
    private String contextRoot;

    private String userName;
    private String password;
    private boolean promptForPassword;
    private boolean useSSLConnection;

    /**
     * Set by the caller after prompting. RDSCommandProcessor.ExecuteCommandURL uses it in
     * preference to the stored password whenever it is non-null.
     */
    private String promptedPassword;
    /**
     * Becomes true only through setAuthenticated, and is reset to false by any change to the
     * connection target or credentials.
     */
    private boolean authenticated;

    // connection timeout (sec)
    private int timeout;

    // server's mappings
    private Vector mappings;
    
    /**
     * Keys each mapping must contain. Both are public static fields that are not final.
     */
    public static String CLIENT_DIR_VIEW = "CLIENT_VIEW";
    public static String SERVER_DIR_VIEW = "SERVER_VIEW";
    public RDSServer(){
        this("127.0.0.1", "localhost", 80, ""); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
    }

    public RDSServer(String newHost, String newDesc, int newPort, String newContext){
        // initialize params
        this.description = newDesc;
        this.hostName = newHost;
        this.port = newPort;
        // Timeout defaults to 30 seconds, and useSSLConnection keeps its default of false.
        this.timeout = 30;
        this.contextRoot = newContext;
        this.userName = ""; //$NON-NLS-1$
        this.password = ""; //$NON-NLS-1$
        this.promptedPassword = null;
        this.authenticated = false;
        this.promptForPassword = false;
        mappings = new Vector(0);
    }

    // ******************
    // properties/methods
    public String getDescription(){
        return description;
    }

    public void setDescription(String newDescription){
        this.description = newDescription;
    }

    public String getHostName(){
        return this.hostName;
    }

    public void setHostName(String newValue){
        this.hostName = newValue;
        // A new target invalidates any earlier authentication, and the same holds for the port,
        // context, user name and password setters.
        this.authenticated = false;
    }

    public int getPort(){
        return this.port;
    }

    public void setPort(int newValue){
        this.port = newValue;
        this.authenticated = false;
    }

    public int getTimeout(){
        return timeout;
    }

    public void setTimeout(int newValue){
        this.timeout = newValue;
    }

    public String getContextRoot(){
        return contextRoot;
    }

    public void setContextRoot(String newValue){
        this.contextRoot = newValue;
        this.authenticated = false;
    }

    public String getUserName(){
        return userName;
    }

    public void setUserName(String newValue){
        this.userName = newValue;
        this.authenticated = false;
    }

    public String getPassword(){
        return password;
    }

    public void setPassword(String newValue){
        this.password = newValue;
        this.authenticated = false;
    }

    public boolean getAuthenticated(){
        return authenticated;
    }

    public void setAuthenticated(boolean newValue){
        this.authenticated = newValue;
    }

    public boolean getPromptForPassword(){
        return promptForPassword;
    }

    public void setPromptForPassword(boolean newValue){
        this.promptForPassword = newValue;
    }

    public boolean getUseSSLConnection() {
        return useSSLConnection;
    }

    public void setUseSSLConnection(boolean newValue) {
        this.useSSLConnection = newValue;
    }

    public String getPromptedPassword(){
        return promptedPassword;
    }

    public void setPromptedPassword(String newValue){
        this.promptedPassword = newValue;
    }

    // mappings methods
    public Map getMapping(int index){
        // Returns the stored map itself, not a copy, and throws ArrayIndexOutOfBoundsException for
        // an index outside 0 to size - 1.
        return (Map)mappings.get(index);
    }

    protected void validateMap(Map map) throws RDSException{
        // A missing key and a key mapped to null both fail. A null map throws NullPointerException
        // here instead.
        if (map.get(CLIENT_DIR_VIEW) == null || map.get(SERVER_DIR_VIEW) == null){
            // throw exception.
            throw new RDSException(Messages.getString("RDSServer.MappingDoesNotHaveAllValues"));
        }
    }

    public void updateMapping(int index, Map map){
        this.validateMap(map);
        try{
        	// Stores a shallow copy, so later edits to the caller's map do not change this server.
        	HashMap copy = new HashMap();
        	copy.putAll(map);
            // Vector.set rejects an index equal to size, so this can only replace an entry and
            // never append one. The error text is carried into an RDSException.
            mappings.set(index, copy);
        } catch (ArrayIndexOutOfBoundsException ex){
            throw new RDSException(ex.toString());
        }
    }

    public void addMapping(Map map){
        // Unlike updateMapping, the caller's map object itself is stored, so later edits to it
        // change this server's mapping.
        this.validateMap(map);
        // add it
        mappings.add(map);
    }

    public void clearMappings(){
        mappings.clear();
    }

    public int getMappingCount(){
        return mappings.size();
    }

    /**
     * Copies the description, address, credentials, prompt flag and mappings. Timeout, SSL flag
     * and prompted password stay at constructor defaults, and authenticated is false.
     */
    public RDSServer duplicate(){
        RDSServer duplicate = new RDSServer();
        // set all properties to duplicate
        duplicate.setDescription(this.getDescription());
        duplicate.setHostName(this.getHostName());
        duplicate.setPort(this.getPort());
        duplicate.setContextRoot(this.getContextRoot());
        duplicate.setUserName(this.getUserName());
        duplicate.setPassword(this.getPassword());
        duplicate.setPromptForPassword(this.getPromptForPassword());
        // add mappings
        for (int count = 0; count < this.mappings.size(); count++){
            // Only the two view entries are carried over, and any other keys in the original
            // mapping are dropped.
            Map mapping=new HashMap();
            Map origMapping=(Map)this.mappings.get(count);
            mapping.put(CLIENT_DIR_VIEW,origMapping.get(CLIENT_DIR_VIEW));
            mapping.put(SERVER_DIR_VIEW,origMapping.get(SERVER_DIR_VIEW));
            duplicate.addMapping(mapping);
        }
        return duplicate;
    }

    public String getURLString() {
        StringBuffer buffer = new StringBuffer();

        /*
         * Construct the URL in the format of:
         *     [protocol]//[hostname]:[port]/[context]
         * e.g.
         *     https://127.0.0.1:443/boilerplate
         */
        int port = getPort();
        if (getUseSSLConnection()) {
            buffer.append("https://");
            // Port 80 is switched to 443 only on the SSL path. Because 443 is not 80, it is then
            // written explicitly as ":443".
            if(port == 80){ // 80 is the "default" for non-SSL, so if we're about to use SSL, change the port to 443
            	port = 443;
            }
        } else {
            buffer.append("http://");
        }

        buffer.append(getHostName());

        // The port is omitted only when the effective port is 80, which with the switch above can
        // happen only for plain http.
        if (port != 80) {
            buffer.append(":").append(port);
        }

        String ctx = getContextRoot().trim();
        // An empty context, "/" or "\" all mean the root, so nothing is appended.
        if (!ctx.equals("") && !ctx.equals("/") && !ctx.equals("\\")) {
            // A slash is added only when the context lacks a leading slash or backslash. A
            // backslash-led context such as "\app" is appended unchanged, and trailing slashes are
            // kept.
            if (!ctx.startsWith("/") && !ctx.startsWith("\\")) {
                buffer.append("/");
            }
            buffer.append(ctx);
        }

        return buffer.toString();
    }
}
