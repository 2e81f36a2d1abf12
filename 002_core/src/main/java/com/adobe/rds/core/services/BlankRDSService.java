package com.adobe.rds.core.services;

import com.adobe.rds.core.Messages;
import com.adobe.rds.core.RDSException;
import com.adobe.rds.core.RDSServer;

import java.util.Map;

/**
 * A service with no commands of its own: RDSCommandProcessor.ExecuteCommandURL uses it to post a
 * prepared body to a given URL.
 */
public class BlankRDSService extends AbstractRDSService {

	public byte[] ExecuteRDSCommand(RDSServer server, byte commandId, Map commandParams) throws RDSException {
		throw new RDSException(Messages.getString("DefaultService.InvalidCommand", Byte.toString(commandId))); //$NON-NLS-1$
	}
}
