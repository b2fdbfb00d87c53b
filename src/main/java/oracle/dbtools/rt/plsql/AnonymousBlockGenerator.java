/*
 * Runs a request through a PL/SQL anonymous block: request data is gathered from HTML form fields,
 * a JSON payload, a multipart upload or the raw body, bound to the block's parameters by name, and
 * the block runs in a JDBC transaction for the request's principal. When the block returns no
 * response parameters, the reply comes from OracleWebAccess merged with the response headers;
 * otherwise the parameters are written as one JSON object. activate must run before generate,
 * since it creates the OracleWebAccess helper. On failure the transaction is marked rollback-only
 * and closed; on success it stays open until the response entity is closed.
 */
package oracle.dbtools.rt.plsql;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import oracle.dbtools.common.jdbc.JDBCCall;
import oracle.dbtools.common.jdbc.JDBCCallProvider;
import oracle.dbtools.common.jdbc.JDBCException;
import oracle.dbtools.common.jdbc.JDBCTransaction;
import oracle.dbtools.common.service.ServiceProperties;
import oracle.dbtools.common.service.model.Property;
import oracle.dbtools.common.service.model.Reference;
import oracle.dbtools.common.service.model.Service;
import oracle.dbtools.common.stmt.ParameterAccess;
import oracle.dbtools.common.txn.Transaction;
import oracle.dbtools.common.util.Closeables;
import oracle.dbtools.common.util.FormFields;
import oracle.dbtools.common.util.Pair;
import oracle.dbtools.common.util.StreamCopy;
import oracle.dbtools.rt.entity.Entities;
import oracle.dbtools.rt.entity.Entity;
import oracle.dbtools.rt.entity.EntityHeader;
import oracle.dbtools.rt.entity.EntityHeaders;
import oracle.dbtools.rt.json.JSONBuilder;
import oracle.dbtools.rt.json.JSONOptions;
import oracle.dbtools.rt.json.JSONPayload;
import oracle.dbtools.rt.resource.generator.ResourceGenerator;
import oracle.dbtools.rt.resource.generator.ResourceRequest;
import oracle.dbtools.rt.resource.generator.SQLResource;
import oracle.dbtools.rt.web.AcceptFormatting;
import oracle.dbtools.rt.web.ContentType;
import oracle.dbtools.rt.web.ContentTypes;
import oracle.dbtools.rt.web.HttpHeader;
import oracle.dbtools.rt.web.HttpStatusCode;
import oracle.dbtools.rt.web.Requests;
import oracle.dbtools.rt.web.VirusScanner;
import oracle.dbtools.rt.web.fileupload.FileUploadEntity;

import org.apache.commons.fileupload.FileItemStream;

@Service(properties={
		@Property(name="oracle.dbtools.rt.web.ResourceGenerator", value=AnonymousBlockGenerator.ANONYMOUS_BLOCK_TYPE),
		@Property(name="oracle.dbtools.rt.web.ResourceGeneratorLabel", value="PL/SQL Block"),
		@Property(name="oracle.dbtools.rt.web.ResourceGeneratorDescription", value="Handle a request using the supplied PL/SQL anonymous block"),
		@Property(name="oracle.dbtools.rt.web.ResourceGeneratorExample", value="begin insert into media values(:path,:contentType,:body); end;")
})
public class AnonymousBlockGenerator implements ResourceGenerator {
	
	@Reference private JDBCCallProvider jdbc;
	
	@Override
	public Entity generate(ResourceRequest request) throws IOException {

		JDBCCall call = null;
		JDBCTransaction txn = null;
		Entity response = null;
		
		try {
			SQLResource resource = SQLResource.call(request);

			boolean isForm = Requests.isHtmlForm(request.request());
			boolean isMultipart = FileUploadEntity.isMultipartContent(request.request());
			boolean isJson = JSONPayload.isJson(request.request());
			
			// Whether the block references :body decides the path below: form and JSON requests
			// are split into fields only when it does not; otherwise their raw body is bound.
			boolean isBodyUsed = resource.statement().usesParameters(BODY);
			 
			String contentType = null;
			InputStream body = null;
			List<Pair<String, Object>> formFields = null;
			
			// Both names are declared and later given the same value, so a block may use either
			// :content_type or :contentType.
			resource.parameter(CONTENT_TYPE, String.class, ParameterAccess.IN);
			resource.parameter(OLD_CONTENT_TYPE, String.class, ParameterAccess.IN);
			
			if (isForm && !isBodyUsed) {
				FormFields fields = Requests.formFields(request.request());
				formFields = new ArrayList<Pair<String,Object>>();
				for (String name : fields) {
					// Every value of a repeated field is kept, but when bound by name the last one
					// wins.
					for (String value : fields.values(name)) {			
						formFields.add(Pair.pair(name, value));
					}
				}
				for (Pair<String,Object> formField : formFields) {
					resource.parameter(formField.first(), formField.second().getClass(), ParameterAccess.IN);
				}
			} else if (isJson && !isBodyUsed) {
				formFields = JSONPayload.toFields(request.request());
			} else {
				// For multipart, text fields before the first file part are collected; the first
				// file part supplies the body and its content type, and later parts are not read.
				if (isMultipart) {
					formFields = new ArrayList<Pair<String,Object>>();
				  	FileUploadEntity uploads = FileUploadEntity.fileUpload(request.request());
					Iterator<FileItemStream> items = uploads.iterator();
					while (items.hasNext()) {
						FileItemStream upload = items.next();
						if (!upload.isFormField()) {
							contentType = upload.getContentType();
							body = upload.openStream();
							// Stopping here keeps the file part's stream open for binding; with
							// the streaming fileupload API, advancing the iterator would
							// invalidate it.
							break;
						} else {
							String name = upload.getFieldName();
							String value = null;
							InputStream text = null;
							try {
								text = upload.openStream();
								value = StreamCopy.string(text);
							} finally {
								Closeables.close(text);
							}
							if (value != null) {
								formFields.add(Pair.pair(name, value));
							}
						}
					}
				} else {
					// Without a multipart upload, the body is the raw request stream and the
					// content type is the request's header value, or null if absent.
					ContentType requestContentType = request.request().contentType();
					if (requestContentType != null) {
						contentType = requestContentType.toString();
					}
					
					body = request.request().body();
				}
				if (isBodyUsed) {
					resource.parameter(BODY, InputStream.class, ParameterAccess.IN);
				}
			}
			
			Map<String, Object> params = resource.inboundValues();
			
			// Fields are put after the content type, so a field named content_type or contentType
			// replaces it.
			params.put(CONTENT_TYPE, contentType);
			params.put(OLD_CONTENT_TYPE, contentType);
			
			if (formFields != null) {
				for (Pair<String,Object> formField : formFields) {
					params.put(formField.first(), formField.second());
				}
			}
			if (isBodyUsed) {
				// The body passes through the virus scanner, and the scanned stream is what the
				// block reads.
				body = scan(body);
				params.put(BODY, body);
			}
			
			txn = jdbc.transaction(request.request().principal());
			// OracleWebAccess is prepared on the same transaction before the call, so that
			// owa.response can later build the reply from that transaction.
			owa.init(txn, request.request());
			
			call = jdbc.call(txn, resource.statement());
			call.bind(params);
			Map<String, Object> outboundValues = call.execute();
			
			Pair<EntityHeaders, Map<String, Object>> responseValues = resource.outboundValues(outboundValues);
			
			Map<String, Object> responseParameters = responseValues.second();
			EntityHeaders responseHeaders = responseValues.first();
			
			// An empty parameter map means the reply comes from OracleWebAccess instead of JSON.
			if (responseParameters.isEmpty()) {
				response = Entities.merge(owa.response(txn), responseHeaders);
			} else {
				responseHeaders = Entities.merge(responseHeaders, Entities.headers(HttpHeader.CONTENT_TYPE, ContentTypes.JSON));
				if (isForm || isMultipart) {
					EntityHeader forward = responseHeaders.header("X-APEX-FORWARD");
					// For form and multipart posts whose headers carry X-APEX-FORWARD, an
					// X-APEX-STATUS-CODE header of 302 is added alongside it.
					if (forward != null) {
						responseHeaders = Entities.merge(responseHeaders, Entities.headers("X-APEX-STATUS-CODE", Integer.toString(HttpStatusCode.FOUND.statusCode())));
					}
				}
				
				AcceptFormatting contentFormatting = AcceptFormatting.contentFormatting(request.request());
				JSONOptions options = JSONOptions.configure(contentFormatting.parameters());				
				InputStream json = toJson(options, responseParameters);
				
				response = Entities.entity(json, responseHeaders);
			}
			
			// The transaction is closed when the response is closed, not here, so the reply can
			// still be read from it.
			return Entities.alsoClose(response, txn);
		} catch (SQLException e) {
			// The transaction is null if the failure came before it was opened; rollback checks
			// for that.
			rollback(txn);
			throw JDBCException.wrap(e);
		} catch (RuntimeException e) {
			rollback(txn);
			throw e;
		} finally {
			// The call is closed on every path, success or failure.
			Closeables.close(call);
		}
	}
	
	protected void activate(ServiceProperties props) throws Exception {
		this.owa = new OracleWebAccess(jdbc);
	}
	
	@Reference private VirusScanner scanner;
	
	private InputStream scan(InputStream content) {
		return scanner.scan(content);
	}
	
	private InputStream toJson(JSONOptions options, Map<String, Object> results) {

		// An empty map yields an empty stream rather than an empty JSON object.
		if (results.isEmpty()) {
			return StreamCopy.emptyStream();
		}
		
		JSONBuilder b = JSONBuilder.o(options);

		// Each result becomes one property of a single JSON object, in the map's key order.
		for (String name : results.keySet()) {
			Object value = results.get(name);
			b.p(name, value);
		}
		
		return new ByteArrayInputStream(
				JSONBuilder.toByteArray(b.options(), b.build()));
	}
	
	private static void rollback(Transaction txn) {
		if (txn != null) {
			txn.rollbackOnly();
			Closeables.close(txn);
		}
	}
	
	private OracleWebAccess owa;

	public static final String ANONYMOUS_BLOCK_TYPE = "plsql/block";
	
	static final String BODY = "body";
	static final String CONTENT_TYPE = "content_type";
	private static final String OLD_CONTENT_TYPE = "contentType";

}
