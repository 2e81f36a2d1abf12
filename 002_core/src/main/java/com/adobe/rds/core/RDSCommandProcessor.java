package com.adobe.rds.core;

import com.adobe.rds.core.services.AbstractRDSService;
import com.adobe.rds.core.services.BlankRDSService;
import com.adobe.rds.core.services.DefaultService;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.text.MessageFormat;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

public class RDSCommandProcessor{
	
    /**
     * Static initializers run in textual order, so the default service takes the first free id, 0,
     * and the blank service takes 1; both calls reach getServices, which creates the map on first
     * use.
     */
    public final static byte SERVICE_DEFAULT = addService(new DefaultService());
    public final static byte SERVICE_COMMANDURLONLY = addService(new BlankRDSService());
    
    
    /**
     * Left unassigned on purpose: the initializers above run before this field would be set, so
     * getServices creates the map lazily instead of relying on an initializer here.
     */
    private static Map<Byte,AbstractRDSService> services;
    
    
    public static AbstractRDSService getService(byte id){
    	return getServices().get(id);
    }
    
    public static byte addService(AbstractRDSService service){
    	return addService(service,false);
    }
    
    /**
     * Only one service per concrete class is kept. Returns -1 for a null service, or for a class
     * already registered when replace is false; with replace the existing id is reused.
     */
    public static byte addService(AbstractRDSService service, boolean replace){
    	if(service == null){
    		return -1;
    	}
    	// look for an already registered service of the same class
    	byte id = -1;
    	for(Map.Entry<Byte, AbstractRDSService> e : getServices().entrySet()){
    		if(service.getClass().equals(e.getValue().getClass())){
    			id = e.getKey();
    		}
    	}
    	if(id != -1 && !replace) {
    		return -1;
    	}
    	// A new class gets the lowest id not in use, searched upward from 0, so ids freed by
    	// removeService are handed out again.
    	if(id == -1){
	    	// find available id
	    	id = getNextAvailableConstant((byte) 0);
    	}
    	
    	getServices().put(id, service);

    	return id;
    }
    
    /**
     * Recurses once per taken id until it finds a free one; reaching Byte.MAX_VALUE throws, so 127
     * is never assigned.
     */
    private static byte getNextAvailableConstant(byte index){
    	if(index == Byte.MAX_VALUE){
    		throw new RuntimeException(Messages.getString("RDSCommandProcessor.1")); //$NON-NLS-1$
    	}
    	for(Byte b : getServices().keySet()){
    		if(b.byteValue() == index){
    			return getNextAvailableConstant((byte) (index + 1));
    		}
    	}
    	return index;
    }
    
    public static AbstractRDSService removeService(byte serviceID){
    	return getServices().remove(serviceID);
    }

    /**
     * Authenticates the server if it hasn't yet been authenticated. Throws an
     * exception if authentication is unsuccessful.
     *
     * @param server
     * @param serviceID
     * @throws RDSException
     */
    protected static void checkAuthentication(RDSServer server, byte serviceID) throws RDSException {
        // Running the default service's command 0 is what authenticates; it is skipped for the
        // default service itself so that this call does not recurse.
        if (serviceID != SERVICE_DEFAULT && !server.getAuthenticated()){
            Vector result = ExecuteCommand(server, SERVICE_DEFAULT, (byte) 0, null);
            // A reply with fewer than three elements counts as a failed login.
            if (result == null || result.size() < 3){
                throw new RDSException(MessageFormat.format(Messages.getString("RDSCommandProcessor.UnableToAuthenticateToServer"), server.getDescription())); //$NON-NLS-1$
            }
        }
    }

    public static Vector ExecuteCommand(RDSServer server, byte serviceID, byte command, Map parameters){
        byte[] result = ExecuteCommandForByteArray(server, serviceID, command, parameters);
        Vector realResult = null;
        // take data returned and transform it into a standard Vector.
        if (result != null){
            realResult = AbstractRDSService.BreakByteArrayIntoVector(result);
        }
        return realResult;
    }

    /**
     * Executes the specified command for the RDS service type, parameters, and
     * server and returns raw data result.
     *
     * @param server
     * @param serviceID
     * @param command
     * @param parameters
     * @return a byte array.
     * @throws RDSException
     */
    public static byte[] ExecuteCommandForByteArray(RDSServer server, byte serviceID, byte command, Map parameters){
    	// the following throws an exception if authentication fails
        checkAuthentication(server, serviceID);  
        // get the service type
        AbstractRDSService rdsService = getService(serviceID);

        if (rdsService != null){
            // process the command
            return rdsService.ExecuteRDSCommand(server, command, parameters);
        }else{
            throw new RDSException(Messages.getString("RDSCommandProcessor.InternalRDSServiceNotAvailable", serviceID)); //$NON-NLS-1$
        }
    }

    /**
     * Executes the specified url with the specified data to send to the server.
     * The user name and the encoded password are appended to the data.
     *
     * @param server
     * @param urlString
     * @param data
     * @return a byte array with data returned from the server.
     * @throws RDSException
     */
    public static byte[] ExecuteCommandURL(RDSServer server, String urlString, byte[] data){
        // authenticate the server, if needed
        checkAuthentication(server, SERVICE_DEFAULT); 
        // The stored password is used only when no prompted password is set.
        AbstractRDSService rdsService = getService(SERVICE_COMMANDURLONLY); 
        if(rdsService != null){
	        String password = server.getPromptedPassword();
	        
	        if(password == null) {
	        	// fall back to the stored password
	        	password = server.getPassword();
	        }
	        
	        ByteArrayOutputStream byteOS = new ByteArrayOutputStream(1024); 
	        try{
	            // write the data to be sent
	            byteOS.write(data);
	            // The request body is laid out as data, then user name, then encoded password,
	            // each converted through StringToSTR; the server side reads them in this order.
	            byteOS.write(rdsService.StringToSTR(server.getUserName()).getBytes()); 
	            byteOS.write(rdsService.StringToSTR(rdsService.EncodePassword(password)).getBytes()); 
	        }catch (IOException e){}
	
	        // execute the url command
	        data = rdsService.executeRDSCommandURL(urlString, server.getTimeout(), byteOS.toByteArray());
        }else{
        	throw new RDSException(Messages.getString("RDSCommandProcessor.CannotCreateBlankService")); //$NON-NLS-1$
        }
        return data;
    }
    

    /**
     * Not synchronized, so the first call from two threads at once can create two maps.
     */
    private static Map<Byte,AbstractRDSService> getServices() {
		if(services == null){
			services = new HashMap<Byte,AbstractRDSService>();
		}
		return services;
	}
    

}
