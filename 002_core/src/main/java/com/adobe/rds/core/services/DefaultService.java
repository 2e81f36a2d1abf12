package com.adobe.rds.core.services;

import com.adobe.rds.core.Messages;
import com.adobe.rds.core.RDSException;
import com.adobe.rds.core.RDSServer;

import java.util.Map;
import java.util.Vector;

/**
 * The login handshake. Command 0 answers at least four items: item 2 is the server's version and
 * item 3 (item 4 when there are five) is 1 for good credentials and 0 for bad ones.
 */
public class DefaultService extends AbstractRDSService {

	private static final String RDS_COMMAND_STRING_DEFAULT = "DEFAULT"; //$NON-NLS-1$

	public byte[] ExecuteRDSCommand(RDSServer server, byte commandId, Map commandParams) throws RDSException {
		if (commandId != 0) {
			throw new RDSException(Messages.getString("DefaultService.InvalidCommand", Byte.toString(commandId))); //$NON-NLS-1$
		}
		return executeRDSCommandForByteArray(RDS_COMMAND_STRING_DEFAULT, server, new Vector());
	}
}
