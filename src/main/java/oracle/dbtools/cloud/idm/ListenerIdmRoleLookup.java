/*
 * Pre-processor that, for configured APEX flow:page pairs, looks up the services a remote user
 * administers in IDM and passes them on as a request header. preProcess reads the "idm.rolecheck"
 * setting and works out the current flow and page from the request parameters. On a match it calls
 * getCSVRoles with the user from the OAM_REMOTE_USER header. getCSVRoles reads the IDM host and
 * credentials from GlobalConfiguration, getAdminedServices collects every service name that
 * ServiceAdminManager returns, and list2csv joins them.
 */
package oracle.dbtools.cloud.idm;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.logging.Logger;

import oracle.dbtools.apex.ModApexContext;
import oracle.dbtools.apex.hooks.IPreProcessor;
import oracle.dbtools.apex.hooks.IProcessor;
import oracle.dbtools.common.config.GlobalConfiguration;
import oracle.idm.security.cloudservices.ServiceAdminManager;

public class ListenerIdmRoleLookup implements IPreProcessor {

	private static Logger LOG = Logger.getLogger(ListenerIdmRoleLookup.class.getName());

	public static void main(String args[])
	{
		new ListenerIdmRoleLookup();
	}
	
	public IProcessor.STATUS preProcess(ModApexContext ctx) {
		// Only perform these requests for certain pages as configured
		String flowPage = GlobalConfiguration.globalConfiguration().get("idm.rolecheck");
		// A missing or blank setting declines every request, so the lookup is off unless it is
		// configured.
		if(flowPage != null && flowPage.trim().length() > 0 )
		{
			LOG.fine("idm.rolecheck=" + flowPage );
		}else
		{
			// Bail, they don't want this info
			return IProcessor.STATUS.DECLINED;
		}
		
		// For (flowId:pageId) pairs
		String flowId = null;
		String pageId = null;
		// A "p" value of the form "flow:page", such as "100:1", gives flow 100 and page 1.
		// Otherwise the separate p_flow_id and p_flow_step_id parameters are used, and either may
		// be null.
		if( ctx.getParameter("p") != null && ctx.getParameter("p").split(":").length >=2 ) {
			flowId = ctx.getParameter("p").split(":")[0];
			pageId  = ctx.getParameter("p").split(":")[1];
		}else
		{
			flowId = ctx.getParameter("p_flow_id");
			pageId = ctx.getParameter("p_flow_step_id");
		}
		LOG.fine("current:"  + flowId + ":" + pageId );
		if(flowPage != null && !flowPage.equals("") )
		{
			String checks[] = flowPage.split(",");
			boolean getRoles = false;
			for(String check:checks )
			{
				// Each comma-separated entry is trimmed before comparing, and "all" in any case
				// matches every page, so "100:1, ALL" also matches page 100:2.
				if( check.trim().equals(flowId + ":" + pageId ) || check.trim().toLowerCase().equals("all")  )
				{
				   getRoles = true;
				}
			}
		
			if(getRoles )
			{
				ctx.addHeader("LISTENER_IDM_ROLES", getCSVRoles(ctx.getHttpServletRequest().getHeader("OAM_REMOTE_USER")));
				// MODIFIED reports that the context gained the roles header, while DECLINED leaves
				// the request unchanged.
				return IProcessor.STATUS.MODIFIED;
			}else
			{
				return IProcessor.STATUS.DECLINED;
			}
		}else
		{
			return IProcessor.STATUS.DECLINED;
		}
	}

	public ListenerIdmRoleLookup(){
		
	}
	
	/** Looks up the roles using the IDM connection settings from GlobalConfiguration.
	 */
	public String getCSVRoles(String username)
	{
		// get roles
		String idmHost=GlobalConfiguration.globalConfiguration().get("idm.host");
		String idmUser=GlobalConfiguration.globalConfiguration().get("idm.user");
		String idmPassword=GlobalConfiguration.globalConfiguration().getPassword("idm.password");
		return getCSVRoles(idmHost,idmUser,idmPassword,username);
	}
	
	/**
	 * Appends a comma after every item, so ["a","b"] gives "a,b," and an empty list gives "".
	 */
	private String list2csv(List<String> list)
	{
		String ret="";
		for(String item:list )
		{
			ret = ret + item + ",";
		}
		return ret;
	}
	
	public String getCSVRoles(String host, String adminUser,String password, String username)
	{
		ArrayList<String> roles = getAdminedServices(host, adminUser, password, username);
		return list2csv(roles);
	}
	
	public ArrayList<String> getAdminedServices(String idmHost, String idmUser, String idmPassword, String username)
	{
		ArrayList<String> ret = new ArrayList<String>();
		LOG.fine("Getting Roles for:" + username );
		ServiceAdminManager mgr = new ServiceAdminManager();
		// The result maps each service type to a list of service names. The names of all types are
		// flattened into one list and the types are dropped.
		HashMap result = mgr.getManagedServices(idmHost, idmUser, idmPassword, username);
		Set keys = result.keySet();
		Iterator itr = keys.iterator();
		while (itr.hasNext())
		{
			String type = (String) itr.next();
			ArrayList serviceNames = (ArrayList) result.get(type);
			for (int i = 0; i < serviceNames.size(); i++)
			{
				LOG.info("ServiceType: " + type + " ServiceName: "
						+ serviceNames.get(i));
				ret.add((String) serviceNames.get(i));
			}
		}
		return ret;
	}
}
