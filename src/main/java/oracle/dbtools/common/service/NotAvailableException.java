/*
 * An unchecked signal a service raises to drop out of the locator's registry.
 */
package oracle.dbtools.common.service;

import oracle.dbtools.common.CommonMessages;
import oracle.dbtools.common.TranslatableMessage;

/**
 * Thrown by a service's activate method when the service cannot work here: the ServiceLocator then
 * leaves it out.
 */
public class NotAvailableException extends RuntimeException {

	public NotAvailableException(Class<?> service) {
		// The detail message is the rendered TranslatableMessage naming the service class.
		super(new TranslatableMessage(CommonMessages.class, "NotAvailableException.1", "The service is not available: {0}", service.getName()).toString());
	}

	private static final long serialVersionUID = 1L;
}
