/*
 * Looks up, in an LDAP directory reached through JNDI, the services that a given user administers,
 * and groups their instance names by service type. getManagedServices binds with administrator
 * credentials and finds entries whose orclmtuid equals the user id. For each group DN in their
 * memberof values, it searches for service entries that name that group as
 * orclmtserviceadmingroup. Each service found is sorted into a list by its orclMTServiceType, and
 * the lists go into the returned map only after every search finishes. main calls it with
 * command-line or default arguments and prints every type and name pair.
 */
package oracle.idm.security.cloudservices;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;

import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.BasicAttribute;
import javax.naming.directory.BasicAttributes;
import javax.naming.directory.DirContext;
import javax.naming.directory.InitialDirContext;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;

import oracle.security.idm.IdentityStoreFactoryBuilder;

public class ServiceAdminManager {

	/**
	 * Returns a map from "Java", "OSN", "Database" and "FA" to lists of instance names. If any
	 * step throws, the exception is printed and an empty map is returned, because the four keys
	 * are put only at the end.
	 */
	public HashMap getManagedServices(String oidHost, String oidAdmin, String oidPassword, String serviceUserId) {
		
		// Start time for the elapsed-millisecond prints tagged --0 to --3.
		long stime = System.currentTimeMillis();
		
		IdentityStoreFactoryBuilder factoryBuilder = new IdentityStoreFactoryBuilder();
		DirContext dirContext =  null;
		
		HashMap serviceListMap = new HashMap();
		
		
	    // predefined service types
	    String [] serviceTypes = {"FA_CRM", "FA_HCM", "JAVA", "WCC", "DATABASE"} ;
	    
	    
		try {

			// set the env variables for OID connection
			Hashtable ldapParams = new Hashtable();
			// One list per result key; FA_CRM and FA_HCM services share the FA list.
			ArrayList<String> serviceNameListFA = new ArrayList<String>();
			ArrayList<String> serviceNameListWcc = new ArrayList<String>();
			ArrayList<String> serviceNameListWls = new ArrayList<String>();
			ArrayList<String> serviceNameListDb = new ArrayList<String>();


			ldapParams.put( "java.naming.security.principal", oidAdmin);
			ldapParams.put( "java.naming.security.credentials", oidPassword);
			// The host value may carry a port, as in the default oid.example:3060 that main
			// passes.
			ldapParams.put( "java.naming.provider.url", "ldap://"+oidHost+"/");
			ldapParams.put( "java.naming.factory.initial","com.sun.jndi.ldap.LdapCtxFactory");
			System.out.println("--0:"+(System.currentTimeMillis() -stime));
			
			
			
			// get a directory context
			dirContext = new InitialDirContext(ldapParams);

			// search for the attributes you want
			String[] userAttributesToBeReturned = new String [] {"memberof"};
			
			
		    BasicAttributes basicAttr = new BasicAttributes(true); 
		    basicAttr.put(new BasicAttribute("orclmtuid", serviceUserId)); 

		    System.out.println("looking for " + serviceUserId);
				
			SearchControls searchControls = new SearchControls();
			// Only memberof is fetched for the user entry, because that is the only attribute the
			// loop below reads.
			searchControls.setReturningAttributes(userAttributesToBeReturned);
			searchControls.setSearchScope(SearchControls.SUBTREE_SCOPE);
			
			// the user id is passed as a filter argument so that it gets escaped
			String searchFilter = "orclmtuid={0}";

			System.out.println("--1:"+(System.currentTimeMillis() -stime));
			
			// Searches the whole subtree under dc=com; if several entries share this orclmtuid,
			// each one contributes its groups.
			NamingEnumeration<SearchResult> results = dirContext.search("dc=com", searchFilter, new Object[] {serviceUserId}, searchControls);
			
			while(results.hasMore()) {
				
				SearchResult searchResult =  results.next();
				
				System.out.println("Getting the membership details for user "+serviceUserId);

				
				Attribute memberOf = searchResult.getAttributes().get("memberof");
				// A user who belongs to no group administers no service.
				if (memberOf == null) {
					continue;
				}
				
                // Loop through all memberOf attributes
            	Enumeration values = memberOf.getAll();
            	while (values.hasMoreElements())
            	{
            		// Each memberof value is a group DN, used as the filter value of a second
            		// search.
            		String memberOfAdminGroup = (String)values.nextElement();
            		
            		SearchControls groupControls = new SearchControls();
            		groupControls.setSearchScope(SearchControls.SUBTREE_SCOPE);

            		// the group DN is passed as a filter argument so that it gets escaped
            		String groupFilter = "orclmtserviceadmingroup={0}";
            		// All attributes of the service entries are returned, since groupControls sets
            		// no returning-attribute list.
            		NamingEnumeration<SearchResult> services = dirContext.search("dc=com", groupFilter, new Object[] {memberOfAdminGroup}, groupControls);
            		
            		while (services.hasMore()) {
            			System.out.println("Getting the servicenames and serviceTypes");                			
            			// get the service configuration
            			Attributes serviceAttrSet = services.next().getAttributes();
            			
                		// If either attribute is absent, get returns null and the chained get
                		// throws NullPointerException, which the outer catch turns into an empty
                		// result map.
                		String serviceName = (String)serviceAttrSet.get("orclMTServiceInstanceName").get();

                		String serviceType = (String)serviceAttrSet.get("orclMTServiceType").get();
                		
                		// The type comparison ignores case, so "java" and "JAVA" both match; a
                		// type that matches no branch is dropped. A service reachable through two
                		// of the user's groups is added twice.
                		if (serviceType.equalsIgnoreCase("Java")) {
                			serviceNameListWls.add(serviceName);
                		}
                		else if (serviceType.equalsIgnoreCase("Java")) {
                			serviceNameListWls.add(serviceName);
                		}
                		else if (serviceType.equalsIgnoreCase("WCC")) {
                			serviceNameListWcc.add(serviceName);
                		}
                		else if (serviceType.equalsIgnoreCase("Database")) {
                			serviceNameListDb.add(serviceName);
                		}
                		else if (serviceType.equalsIgnoreCase("FA_CRM") || serviceType.equalsIgnoreCase("FA_HCM")) {
                			serviceNameListFA.add(serviceName);
                		}
            		}
            		// Closing each inner enumeration before the next group releases its search on
            		// the shared context.
            		services.close();
             	}

			}
			results.close();
			
			System.out.println("--2:"+(System.currentTimeMillis() -stime));
			
			System.out.println("Consolidating the ServiceTypes and ServiceNames");
			
			// The WCC list is stored under the key "OSN".
			serviceListMap.put("Java", serviceNameListWls);
			serviceListMap.put("OSN", serviceNameListWcc);
			serviceListMap.put("Database", serviceNameListDb);
			serviceListMap.put("FA", serviceNameListFA);
			

		}
		catch (Exception e) {
			System.out.println("Exception in getting the list of services ");
			e.printStackTrace();
		}
		finally {
			// Closing the context gives its connection back to the directory.
			if (dirContext != null) {
				// A failure to close is only printed, so the method still returns the map.
				try {
					dirContext.close();
				} catch (NamingException e) {
					e.printStackTrace();
				}
			}
		}
		System.out.println("--3:"+(System.currentTimeMillis() -stime));
		return serviceListMap;
    }
	
	
	/**
	 * Arguments in order are host, admin DN, password and user id; each one that is missing falls
	 * back to a default.
	 */
	public static void main(String [] args) {
		long stime = System.currentTimeMillis();
		ServiceAdminManager serviceAdminManager  = new ServiceAdminManager();
		// the directory, its administrator, the password and the user may be given as arguments
		HashMap serviceListMap = serviceAdminManager.getManagedServices(args.length > 0 ? args[0] : "oid.example:3060", args.length > 1 ? args[1] : "cn=orcladmin",
				args.length > 2 ? args[2] : "<password>", args.length > 3 ? args[3] : "csr.faadmin");  
		
		
		for (Iterator iterator = serviceListMap.keySet().iterator(); iterator
				.hasNext();) {
			
			String type = (String) iterator.next();
			ArrayList serviceNamesList = (ArrayList)serviceListMap.get(type);
			// Prints one line per name, so a Java key with two names gives two lines, and a key
			// with an empty list prints nothing.
			for (int i=0; i<serviceNamesList.size();i++) {
				System.out.println("ServiceType: "+type+" "+"ServiceName: "+serviceNamesList.get(i));

			}			
		}
		System.out.println("Elap:"+(System.currentTimeMillis() -stime));
	}
}
