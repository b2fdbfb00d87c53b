/*
 * Gives other services access to the caller's modules, a transaction in which to read them, and
 * each module serialized back to XML by combining the module, template and handler stores.
 */
package oracle.dbtools.rt.resource.templates.v2;

import java.io.IOException;
import java.io.InputStream;

import oracle.dbtools.common.service.model.Reference;
import oracle.dbtools.common.service.model.Service;
import oracle.dbtools.common.txn.Transaction;
import oracle.dbtools.common.util.CompoundPrincipal;

/**
 * The resource modules of the caller, and their XML.
 */
@Service
public class ResourceModules {

	public Iterable<ResourceModule> modules(Transaction txn, CompoundPrincipal principal) {
		return modules.modules(txn, principal);
	}

	public Transaction newTransaction(CompoundPrincipal principal) {
		return modules.newTransaction(principal);
	}

	public InputStream content(CompoundPrincipal principal, ResourceModule module) throws IOException {
		// Builds a new writer on each call from the three injected stores, so no writer state is
		// kept between calls.
		return new ResourceModuleWriter(modules, templates, handlers).content(principal, module);
	}

	@Reference
	private ResourceModulesProvider modules;
	@Reference
	private ResourceTemplatesProvider templates;
	@Reference
	private ResourceHandlersProvider handlers;
}
