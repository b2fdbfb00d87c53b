/*
 * Parses a JSON client document into a Client through EntityReaderBase, mapping known property
 * names onto Client setters. It then validates the root entity and rejects the request with a
 * bad-request error that lists every constraint violation.
 */
package oracle.dbtools.rt.oauth.client;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import oracle.dbtools.common.util.CompoundPrincipal;
import oracle.dbtools.common.util.Tree;
import oracle.dbtools.rt.home.EntityReaderBase;
import oracle.dbtools.rt.home.tenants.TenantEntity;
import oracle.dbtools.rt.json.JSONProperty;
import oracle.dbtools.rt.oauth.ApprovalRequest;
import oracle.dbtools.rt.validation.ConstraintViolation;
import oracle.dbtools.rt.validation.Validator;
import oracle.dbtools.rt.web.Reason;
import oracle.dbtools.rt.web.WebException;

public class ClientReader extends EntityReaderBase<TenantEntity, Client> {

    private final Validator validator;

    /**
     * The handler that creates this reader supplies the validator, and every read uses it.
     */
    ClientReader(Validator validator) {
        this.validator = validator;
    }

    @Override
    public Tree<TenantEntity> read(CompoundPrincipal principal, InputStream content) throws IOException {
        Tree<TenantEntity> tree = super.read(principal, content);
        validate(tree);
        return tree;
    }

    @Override
    protected Client newEntity() {
        return new Client();
    }

    @Override
    protected void processProperty(CompoundPrincipal principal, Client client, String name, JSONProperty prop) {
        if ("name".equals(name)) {
            client.name(string(prop));
        } else if ("description".equals(name)) {
            client.description(string(prop));
        } else if ("redirectUri".equals(name)) {
            client.redirectUri(string(prop));
        } else if ("responseType".equals(name)) {
            client.responseType(ApprovalRequest.ResponseType.valueOf(string(prop).toUpperCase()));
        } else if ("supportEmail".equals(name)) {
            client.supportEmail(string(prop));
        } else if ("scopes".equals(name)) {
            Iterable<String> scopes = array(prop,String.class);
            for(String scope:scopes){
            client.scope(scope);
            }
        }
    }

    private String target(ConstraintViolation<?> violation) {
        // The violation's property path becomes the reason's target.
        return violation.getPropertyPath().toString();
    }

    /**
     * Only tree.node(), the root entity, is validated. Each violation becomes one Reason, and any
     * reason at all aborts with WebException.badRequest.
     */
    private void validate(Tree<TenantEntity> tree) {
        List<Reason> reasons = new ArrayList<Reason>();
        TenantEntity client = tree.node();
        
        for (ConstraintViolation<TenantEntity> violation : validator.validate(client)) {
            reasons.add(Reason.reason(target(violation), violation));
        }
        if (!reasons.isEmpty()) {
            throw WebException.badRequest(reasons);
        }
    }

}
