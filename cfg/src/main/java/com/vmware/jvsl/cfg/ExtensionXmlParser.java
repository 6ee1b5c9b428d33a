/*
 * Reads a DOM document that describes an extension and turns it into an ExtensionData value built
 * from the extension binding types. parse is the only entry point: it requires exactly one
 * <extension> element, walks that element's direct children, and hands each recognised section to
 * a private helper. The helpers cover <servers>, <clients>, <tasks>, <privileges>, <roles>,
 * <events>, <faults> and <solution>, and each returns a freshly built array or a SolutionData. The
 * helpers share no state, so the sections may appear in any order. Missing sections leave empty
 * arrays or nulls, while missing required child elements surface as runtime exceptions.
 */
package com.vmware.jvsl.cfg;

import com.vmware.vim.binding.vim.AuthorizationManager.Role;
import com.vmware.vim.binding.vim.Description;
import com.vmware.vim.binding.vim.Extension.ClientInfo;
import com.vmware.vim.binding.vim.Extension.EventTypeInfo;
import com.vmware.vim.binding.vim.Extension.FaultTypeInfo;
import com.vmware.vim.binding.vim.Extension.HealthInfo;
import com.vmware.vim.binding.vim.Extension.PrivilegeInfo;
import com.vmware.vim.binding.vim.Extension.ServerInfo;
import com.vmware.vim.binding.vim.Extension.TaskTypeInfo;
import com.vmware.vim.binding.vim.ext.ManagedEntityInfo;
import com.vmware.vim.binding.vim.ext.SolutionManagerInfo.TabInfo;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * The class that contains logic for parsing the configuration file
 */
public class ExtensionXmlParser {

	// The XML tag name for extension
	private static final String EXTENSION_TAGNAME = "extension";

	// The XML tag names for the different components of the extension
	private static final String EXTENSION_KEY_TAGNAME = "key";
	private static final String EXTENSION_VERSION_TAGNAME = "version";
	private static final String EXTENSION_COMPANY_TAGNAME = "company";
	private static final String EXTENSION_DESCRIPTION_TAGNAME = "description";
	private static final String EXTENSION_SERVERS_TAGNAME = "servers";
	private static final String EXTENSION_SERVER_TAGNAME = "server";
	private static final String EXTENSION_SERVER_URL_TAGNAME = "url";
	/**
	 * The same tag text is reused under different parents, such as "description" and "company" for
	 * the extension, its servers and its clients. Which element is read depends on the node a
	 * lookup starts from, not on the constant.
	 */
	private static final String EXTENSION_SERVER_DESCRIPTION_TAGNAME = "description";
	private static final String EXTENSION_SERVER_COMPANY_TAGNAME = "company";
	private static final String EXTENSION_SERVER_TYPE_TAGNAME = "type";
	private static final String EXTENSION_SERVER_ADMINEMAIL_TAGNAME = "adminEmail";
	private static final String EXTENSION_SERVER_THUMBPRINT_TAGNAME = "serverThumbprint";
	private static final String EXTENSION_CLIENTS_TAGNAME = "clients";
	private static final String EXTENSION_CLIENT_TAGNAME = "client";
	private static final String EXTENSION_CLIENT_VERSION_TAGNAME = "version";
	private static final String EXTENSION_CLIENT_DESCRIPTION_TAGNAME = "description";
	private static final String EXTENSION_CLIENT_COMPANY_TAGNAME = "company";
	private static final String EXTENSION_CLIENT_TYPE_TAGNAME = "type";
	private static final String EXTENSION_CLIENT_URL_TAGNAME = "url";
	private static final String EXTENSION_TASKS_TAGNAME = "tasks";
	private static final String EXTENSION_TASK_TAGNAME = "task";
	/**
	 * Tasks, events and faults carry their identifier in an "id" attribute rather than in a child
	 * element's text.
	 */
	private static final String EXTENSION_TASK_ID_ATTRIBUTENAME = "id";
	private static final String EXTENSION_PRIVILEGES_TAGNAME = "privileges";
	private static final String EXTENSION_PRIVILEGE_GROUP_TAGNAME = "group";
	/**
	 * Inside a privilege <group>, the group's name comes from a <name> child, and every
	 * <privilege> under the group inherits that name.
	 */
	private static final String EXTENSION_PRIVILEGE_GROUP_NAME_TAGNAME = "name";
	private static final String EXTENSION_PRIVILEGE_TAGNAME = "privilege";
	private static final String EXTENSION_ROLES_TAGNAME = "roles";
	private static final String EXTENSION_ROLE_TAGNAME = "role";
	private static final String EXTENSION_ROLE_NAME_TAGNAME = "name";
	/**
	 * For a role, only the presence of a <system> element matters; its content is never read.
	 */
	private static final String EXTENSION_ROLE_SYSTEM_TAGNAME = "system";
	private static final String EXTENSION_ROLE_PRIVILEGE_TAGNAME = "privilege";
	private static final String EXTENSION_EVENTS_TAGNAME = "events";
	private static final String EXTENSION_EVENT_TAGNAME = "event";
	private static final String EXTENSION_EVENT_ID_ATTRIBUTENAME = "id";
	private static final String EXTENSION_FAULTS_TAGNAME = "faults";
	private static final String EXTENSION_FAULT_TAGNAME = "fault";
	private static final String EXTENSION_FAULT_ID_ATTRIBUTENAME = "id";

	// The XML tag names for solutions within an extension
	private static final String EXTENSION_SOLUTION_TAGNAME = "solution";
	private static final String EXTENSION_HEALTHURL_TAGNAME = "healthInfoUrl";
	private static final String EXTENSION_ICONURL_TAGNAME = "iconUrl";
	private static final String EXTENSION_MANAGEDVM_TAGNAME = "managedVm";
	private static final String EXTENSION_MANAGEDMOID_TAGNAME = "moId";
	private static final String EXTENSION_MANAGEDTYPE_TAGNAME = "type";

	// The XML tag names for managed entites within an extension
	private static final String EXTENSION_MANAGEDENTITY_TAGNAME = "managedEntityType";
	private static final String EXTENSION_TYPE_TAGNAME = "type";
	private static final String EXTENSION_SMALLICONURL_TAGNAME = "smallIconUrl";
	private static final String EXTENSION_MANAGEDENTITYDESCRIPTION_TAGNAME = "description";

	// The XML tag names for tabs within an extension
	private static final String EXTENSION_TAB_TAGNAME = "tab";
	private static final String EXTENSION_LABEL_TAGNAME = "label";
	private static final String EXTENSION_URL_TAGNAME = "url";

	/**
	 * The class that contains information about the VMs that are being managed
	 * by the solution entity contained within the extension entity
	 */
	public static class ManagedVm {
		/**
		 * Both values are always non-null when built by parseSolutionInfo, because it rejects a
		 * <managedVm> that lacks either child.
		 */
		private final String moId;
		private final String type;

		public ManagedVm(String moId, String type) {
			this.moId = moId;
			this.type = type;
		}

		public String getMoId() {
			return moId;
		}

		public String getType() {
			return type;
		}
	}

	/**
	 * The class that contains information about the solution entity contained
	 * within the extension entity
	 */
	public static class SolutionData {
		/**
		 * parseSolutionInfo always supplies a non-null HealthInfo, because it throws when
		 * <healthInfoUrl> is missing. iconUrl, by contrast, stays null when <iconUrl> is absent.
		 */
		private final HealthInfo healthInfo;
		private final String iconUrl;
		/**
		 * parseSolutionInfo fills these three arrays from lists, so they are empty rather than
		 * null when the solution has no matching entries.
		 */
		private final ManagedVm[] managedVms;
		private final ManagedEntityInfo[] managedEntityInfo;
		private final TabInfo[] tabInfo;

		/**
		 * Stores the array references exactly as passed, so the caller's arrays and this object
		 * share the same elements.
		 */
		public SolutionData(HealthInfo healthInfo, String iconUrl, ManagedVm[] managedVms,
				ManagedEntityInfo[] managedEntityInfo, TabInfo[] tabInfo) {
			super();
			this.healthInfo = healthInfo;
			this.iconUrl = iconUrl;
			this.managedVms = managedVms;
			this.managedEntityInfo = managedEntityInfo;
			this.tabInfo = tabInfo;
		}

		public HealthInfo getHealthInfo() {
			return healthInfo;
		}

		public String getIconUrl() {
			return iconUrl;
		}

		/**
		 * Returns the stored array itself, so changes a caller makes to its elements are seen by
		 * every other holder of this SolutionData.
		 */
		public ManagedVm[] getManagedVms() {
			return managedVms;
		}

		public ManagedEntityInfo[] getManagedEntityInfo() {
			return managedEntityInfo;
		}

		public TabInfo[] getTabInfo() {
			return tabInfo;
		}
	}

	/**
	 * The class that contains information about the extension entity represented
	 * by the configuration data in the configuration file
	 */
	public static class ExtensionData {
		/**
		 * Holds the <key> text with surrounding whitespace trimmed. version and company keep their
		 * text exactly as written.
		 */
		private final String key;
		private final String version;
		private final String company;
		private final Description description;
		private final ServerInfo[] serverInfo;
		/**
		 * This is the only non-final field, so client info can be replaced after parsing through
		 * setClientInfo.
		 */
		private ClientInfo[] clientInfo;
		private final EventTypeInfo[] eventInfo;
		private final FaultTypeInfo[] faultInfo;
		private final PrivilegeInfo[] privilegeInfo;
		private final Role[] roleInfo;
		private final TaskTypeInfo[] taskInfo;
		private final SolutionData solutionData;

		/**
		 * When built by parse, every array argument is non-null (empty when its section is
		 * absent). The key, version, company, description and solutionData arguments may be null.
		 */
		public ExtensionData(String key, String version, String company, Description description,
				ServerInfo[] serverInfo, ClientInfo[] clientInfo, EventTypeInfo[] eventInfo,
				FaultTypeInfo[] faultInfo, PrivilegeInfo[] privilegeInfo, Role[] roleInfo, TaskTypeInfo[] taskInfo,
				SolutionData solutionData) {
			super();
			this.key = key;
			this.version = version;
			this.company = company;
			this.description = description;
			this.serverInfo = serverInfo;
			this.clientInfo = clientInfo;
			this.eventInfo = eventInfo;
			this.faultInfo = faultInfo;
			this.privilegeInfo = privilegeInfo;
			this.roleInfo = roleInfo;
			this.taskInfo = taskInfo;
			this.solutionData = solutionData;
		}

		public String getKey() {
			return key;
		}

		public String getVersion() {
			return version;
		}

		public String getCompany() {
			return company;
		}

		public Description getDescription() {
			return description;
		}

		public ServerInfo[] getServerInfo() {
			return serverInfo;
		}

		public ClientInfo[] getClientInfo() {
			return clientInfo;
		}

		/**
		 * Replaces the whole client array. Nothing else in the class reads clientInfo, so a later
		 * getClientInfo returns exactly this reference.
		 */
		public void setClientInfo(ClientInfo[] clientInfo) {
			this.clientInfo = clientInfo;
		}

		public EventTypeInfo[] getEventInfo() {
			return eventInfo;
		}

		public FaultTypeInfo[] getFaultInfo() {
			return faultInfo;
		}

		public PrivilegeInfo[] getPrivilegeInfo() {
			return privilegeInfo;
		}

		public Role[] getRoleInfo() {
			return roleInfo;
		}

		public TaskTypeInfo[] getTaskInfo() {
			return taskInfo;
		}

		public SolutionData getSolutionData() {
			return solutionData;
		}
	}

	/**
	 * The method that parses out a configuration data in the specified
	 * document.
	 * 
	 * @param document
	 *          document containing the configuration data
	 * 
	 * @return an instance of {@link ExtensionData} if the configuration data in
	 *         the {@link Document} is successfully parsed
	 * 
	 * @throws {@link ParserConfigurationException}
	 * @throws {@link SAXException}
	 * @throws {@link IOException}
	 * @throws {@link Exception}
	 */
	public static ExtensionData parse(Document document) throws ParserConfigurationException, SAXException,
			IOException, Exception {

		// Rejects a null document up front with a NullPointerException labelled "document", before
		// any DOM access.
		if (document == null) {
			throw new NullPointerException("document");
		}

		// getElementsByTagName on the document searches the whole tree, so an <extension> nested
		// anywhere counts toward the total.
		NodeList extensionNodes = document.getElementsByTagName(EXTENSION_TAGNAME);
		// A count of zero fails here just as a count of two or more does, so a document with no
		// <extension> element is also rejected.
		if (extensionNodes.getLength() != 1) {
			throw new Exception("Invalid configuration file. More than one <extension> element found.");
		}

		Node extensionNode = extensionNodes.item(0);
		NodeList extensionChildNodes = extensionNode.getChildNodes();

		String key = null;
		String version = null;
		String company = null;
		Description description = null;
		// Sections default to empty arrays so that an absent section yields a zero-length array in
		// ExtensionData rather than null.
		ServerInfo[] serverInfo = new ServerInfo[0];
		ClientInfo[] clientInfo = new ClientInfo[0];
		TaskTypeInfo[] taskInfo = new TaskTypeInfo[0];
		PrivilegeInfo[] privilegeInfo = new PrivilegeInfo[0];
		Role[] roleInfo = new Role[0];
		EventTypeInfo[] eventInfo = new EventTypeInfo[0];
		FaultTypeInfo[] faultInfo = new FaultTypeInfo[0];
		// solutionData stays null unless a <solution> child is present.
		SolutionData solutionData = null;

		// For each child node in the <extension> node
		for (int i = 0; i < extensionChildNodes.getLength(); i++) {

			Node node = extensionChildNodes.item(i);

			// If the child node is not a comment node
			if (node.getNodeType() != Node.COMMENT_NODE) {

				// If the child node is <key>
				String nodeName = node.getNodeName();
				if (nodeName.equals(EXTENSION_KEY_TAGNAME)) {
					// The element must contain text. An empty <key/> has no first child, so
					// getFirstChild returns null and a NullPointerException follows. The same
					// holds for every getFirstChild().getNodeValue() read below.
					key = node.getFirstChild().getNodeValue();
					if (key != null) {
						// Only the key is trimmed; for example "  my.ext  " becomes "my.ext".
						key = key.trim();
					}
				}
				// If the child node is <version>
				else if (nodeName.equals(EXTENSION_VERSION_TAGNAME)) {
					// If a tag is repeated, each later occurrence overwrites the value taken from
					// the earlier one, so the last one wins.
					version = node.getFirstChild().getNodeValue();
				}
				// If the child node is <company>
				else if (nodeName.equals(EXTENSION_COMPANY_TAGNAME)) {
					company = node.getFirstChild().getNodeValue();
				}
				// If the child node is <description>
				else if (nodeName.equals(EXTENSION_DESCRIPTION_TAGNAME)) {
					// One text value fills both the label and the summary of the Description.
					description = new Description();
					description.setLabel(node.getFirstChild().getNodeValue());
					description.setSummary(node.getFirstChild().getNodeValue());
				}
				// If the child node is <servers>
				else if (nodeName.equals(EXTENSION_SERVERS_TAGNAME)) {
					// Each section helper replaces the empty default. A repeated section replaces
					// the earlier result instead of merging with it.
					serverInfo = parseServerInfo(node);
				}
				// If the child node is <clients>
				else if (nodeName.equals(EXTENSION_CLIENTS_TAGNAME)) {
					clientInfo = parseClientInfo(node);
				}
				// If the child node is <tasks>
				else if (nodeName.equals(EXTENSION_TASKS_TAGNAME)) {
					taskInfo = parseTaskInfo(node);
				}
				// If the child node is <privileges>
				else if (nodeName.equals(EXTENSION_PRIVILEGES_TAGNAME)) {
					privilegeInfo = parsePrivilegeInfo(node);
				}
				// If the child node is <roles>
				else if (nodeName.equals(EXTENSION_ROLES_TAGNAME)) {
					roleInfo = parseRoleInfo(node);
				}
				// If the child node is <events>
				else if (nodeName.equals(EXTENSION_EVENTS_TAGNAME)) {
					eventInfo = parseEventInfo(node);
				}
				// If the child node is <faults>
				else if (nodeName.equals(EXTENSION_FAULTS_TAGNAME)) {
					faultInfo = parseFaultInfo(node);
				}
				// If the child node is <solution>
				else if (nodeName.equals(EXTENSION_SOLUTION_TAGNAME)) {
					// parseSolutionInfo may throw a RuntimeException, which ends the whole parse
					// with no ExtensionData returned.
					solutionData = parseSolutionInfo(node);
				}
			}
		}

		// Create the ExtensionData instance with the information gathered from
		// the different
		// sections of the configuration file
		// The result is built once after the loop, which is why the order of sections in the
		// document does not matter.
		return new ExtensionData(key, version, company, description, serverInfo, clientInfo, eventInfo,
				faultInfo, privilegeInfo, roleInfo, taskInfo, solutionData);
	}

	/**
	 * Builds one ServerInfo per <server> element. url, description, company and type are required,
	 * while adminEmail and serverThumbprint are optional.
	 */
	private static ServerInfo[] parseServerInfo(Node serverInfoNode) {
		ArrayList<ServerInfo> serverInfoList = new ArrayList<ServerInfo>();

		// getElementsByTagName returns all descendants in document order, not just direct
		// children, so a <server> at any depth under <servers> is picked up.
		NodeList serverNodes = ((Element) serverInfoNode).getElementsByTagName(EXTENSION_SERVER_TAGNAME);
		for (int i = 0; i < serverNodes.getLength(); i++) {
			ServerInfo serverInfo = new ServerInfo();
			Element serverElement = ((Element) serverNodes.item(i));

			// item(0) takes the first matching descendant. If no <url> exists, item returns null
			// and the next line throws.
			Node urlNode = serverElement.getElementsByTagName(EXTENSION_SERVER_URL_TAGNAME).item(0);
			serverInfo.setUrl(urlNode.getFirstChild().getNodeValue());

			// This lookup matches the first <description> anywhere inside the <server> element.
			// The element's text becomes both label and summary.
			Node descriptionNode = serverElement.getElementsByTagName(EXTENSION_SERVER_DESCRIPTION_TAGNAME).item(0);
			Description serverDescription = new Description();
			serverDescription.setLabel(descriptionNode.getFirstChild().getNodeValue());
			serverDescription.setSummary(descriptionNode.getFirstChild().getNodeValue());
			serverInfo.setDescription(serverDescription);

			Node companyNode = serverElement.getElementsByTagName(EXTENSION_SERVER_COMPANY_TAGNAME).item(0);
			serverInfo.setCompany(companyNode.getFirstChild().getNodeValue());

			Node typeNode = serverElement.getElementsByTagName(EXTENSION_SERVER_TYPE_TAGNAME).item(0);
			serverInfo.setType(typeNode.getFirstChild().getNodeValue());

			// A server may list any number of <adminEmail> elements. None gives an empty array,
			// and three give a three-element array in document order.
			NodeList adminEmailNodes = serverElement.getElementsByTagName(EXTENSION_SERVER_ADMINEMAIL_TAGNAME);
			String[] adminEmails = new String[adminEmailNodes.getLength()];
			for (int j = 0; j < adminEmails.length; ++j) {
				adminEmails[j] = adminEmailNodes.item(j).getFirstChild().getNodeValue();
			}
			serverInfo.setAdminEmail(adminEmails);

			// The thumbprint is optional. When the element is absent the setter is never called,
			// so the ServerInfo keeps whatever default it has.
			NodeList serverThumbprintNodes = serverElement.getElementsByTagName(EXTENSION_SERVER_THUMBPRINT_TAGNAME);
			if (serverThumbprintNodes.getLength() > 0) {
				Node serverThumbprintNode = serverThumbprintNodes.item(0);
				serverInfo.setServerThumbprint(serverThumbprintNode.getFirstChild().getNodeValue());
			}

			serverInfoList.add(serverInfo);
		}

		// The list is copied into an array of exactly its size. With no <server> elements, the
		// result is an empty array.
		ServerInfo[] serverInfo = new ServerInfo[serverInfoList.size()];
		serverInfoList.toArray(serverInfo);
		return serverInfo;
	}

	/**
	 * Builds one ClientInfo per <client> element. All five children (version, description,
	 * company, type and url) are required, and each is read from its first matching descendant.
	 */
	private static ClientInfo[] parseClientInfo(Node clientInfoNode) {
		ArrayList<ClientInfo> clientInfoList = new ArrayList<ClientInfo>();

		NodeList clientNodes = ((Element) clientInfoNode).getElementsByTagName(EXTENSION_CLIENT_TAGNAME);
		for (int i = 0; i < clientNodes.getLength(); i++) {
			Element clientElement = ((Element) clientNodes.item(i));
			ClientInfo clientInfo = new ClientInfo();

			// Because the search is by descendant, <version> here is looked up only inside this
			// <client>, separate from the extension-level <version>.
			Node versionNode = clientElement.getElementsByTagName(EXTENSION_CLIENT_VERSION_TAGNAME).item(0);
			clientInfo.setVersion(versionNode.getFirstChild().getNodeValue());

			Node descriptionNode = clientElement.getElementsByTagName(EXTENSION_CLIENT_DESCRIPTION_TAGNAME).item(0);
			Description clientDescription = new Description();
			clientDescription.setLabel(descriptionNode.getFirstChild().getNodeValue());
			clientDescription.setSummary(descriptionNode.getFirstChild().getNodeValue());
			clientInfo.setDescription(clientDescription);

			Node companyNode = clientElement.getElementsByTagName(EXTENSION_CLIENT_COMPANY_TAGNAME).item(0);
			clientInfo.setCompany(companyNode.getFirstChild().getNodeValue());

			Node typeNode = clientElement.getElementsByTagName(EXTENSION_CLIENT_TYPE_TAGNAME).item(0);
			clientInfo.setType(typeNode.getFirstChild().getNodeValue());

			Node urlNode = clientElement.getElementsByTagName(EXTENSION_CLIENT_URL_TAGNAME).item(0);
			clientInfo.setUrl(urlNode.getFirstChild().getNodeValue());

			clientInfoList.add(clientInfo);
		}

		ClientInfo[] clientInfo = new ClientInfo[clientInfoList.size()];
		clientInfoList.toArray(clientInfo);
		return clientInfo;
	}

	/**
	 * Produces one TaskTypeInfo per <task> descendant, taking the id from its attribute. Task
	 * elements need no text content.
	 */
	private static TaskTypeInfo[] parseTaskInfo(Node taskInfoNode) {
		ArrayList<TaskTypeInfo> taskInfoList = new ArrayList<TaskTypeInfo>();

		NodeList taskNodes = ((Element) taskInfoNode).getElementsByTagName(EXTENSION_TASK_TAGNAME);
		for (int i = 0; i < taskNodes.getLength(); i++) {
			TaskTypeInfo taskInfo = new TaskTypeInfo();
			Element taskElement = ((Element) taskNodes.item(i));

			// getAttribute never reads child text, so any body inside <task> is ignored.
			taskInfo.setTaskID(taskElement.getAttribute(EXTENSION_TASK_ID_ATTRIBUTENAME));
			taskInfoList.add(taskInfo);
		}

		TaskTypeInfo[] taskInfo = new TaskTypeInfo[taskInfoList.size()];
		taskInfoList.toArray(taskInfo);
		return taskInfo;
	}

	/**
	 * Flattens privilege groups into one list in which each entry records its group name. For
	 * example, a group named G with two <privilege> elements, p1 and p2, yields two entries: (p1,
	 * G) and (p2, G).
	 */
	private static PrivilegeInfo[] parsePrivilegeInfo(Node privilegeInfoNode) {
		NodeList groupNodes = ((Element) privilegeInfoNode).getElementsByTagName(EXTENSION_PRIVILEGE_GROUP_TAGNAME);
		ArrayList<PrivilegeInfo> privilegeInfoList = new ArrayList<PrivilegeInfo>();

		for (int i = 0; i < groupNodes.getLength(); ++i) {
			Element groupElement = ((Element) groupNodes.item(i));

			// The first <name> descendant of the group supplies the name. A group without <name>
			// leads to a NullPointerException on the next line.
			Node groupNameNode = groupElement.getElementsByTagName(EXTENSION_PRIVILEGE_GROUP_NAME_TAGNAME).item(0);
			String groupName = groupNameNode.getFirstChild().getNodeValue();

			NodeList privilegeNodes = groupElement.getElementsByTagName(EXTENSION_PRIVILEGE_TAGNAME);
			// Each <privilege> descendant of the group becomes its own PrivilegeInfo, in document
			// order. A group with no privileges adds nothing.
			for (int j = 0; j < privilegeNodes.getLength(); ++j) {
				PrivilegeInfo privilegeInfo = new PrivilegeInfo();

				privilegeInfo.setPrivID(privilegeNodes.item(j).getFirstChild().getNodeValue());
				privilegeInfo.setPrivGroupName(groupName);
				privilegeInfoList.add(privilegeInfo);
			}
		}

		// toArray with a zero-length array allocates a correctly sized result, giving an empty
		// array when no privileges were found.
		return privilegeInfoList.toArray(new PrivilegeInfo[0]);
	}

	/**
	 * Builds one Role per <role> element, taking its name, a system flag and the list of privilege
	 * ids it grants.
	 */
	private static Role[] parseRoleInfo(Node roleInfoNode) {
		NodeList roleNodes = ((Element) roleInfoNode).getElementsByTagName(EXTENSION_ROLE_TAGNAME);
		ArrayList<Role> roleInfoList = new ArrayList<Role>();

		for (int i = 0; i < roleNodes.getLength(); ++i) {
			Role role = new Role();
			Element roleElement = ((Element) roleNodes.item(i));

			// <name> is required. A role without it fails with a NullPointerException when its
			// text is read.
			Node roleNameNode = roleElement.getElementsByTagName(EXTENSION_ROLE_NAME_TAGNAME).item(0);
			String roleName = roleNameNode.getFirstChild().getNodeValue();
			role.setName(roleName);

			Node roleSystemNode = roleElement.getElementsByTagName(EXTENSION_ROLE_SYSTEM_TAGNAME).item(0);
			// The flag is true whenever a <system> element exists inside the role, for example
			// <system/>, whatever its content.
			boolean systemRole = roleSystemNode != null;
			role.setSystem(systemRole);

			List<String> privilegeIds = new ArrayList<String>();
			// Collects the text of every <privilege> descendant of the role. A role with none gets
			// an empty privilege array rather than null.
			NodeList privilegeNodes = roleElement.getElementsByTagName(EXTENSION_ROLE_PRIVILEGE_TAGNAME);

			for (int j = 0; j < privilegeNodes.getLength(); ++j) {
				String privId = privilegeNodes.item(j).getFirstChild().getNodeValue();

				privilegeIds.add(privId);
			}

			role.setPrivilege(privilegeIds.toArray(new String[0]));
			roleInfoList.add(role);
		}

		return roleInfoList.toArray(new Role[0]);
	}

	/**
	 * Mirrors parseTaskInfo: each <event> descendant becomes an EventTypeInfo whose id comes from
	 * the "id" attribute.
	 */
	private static EventTypeInfo[] parseEventInfo(Node eventInfoNode) {
		ArrayList<EventTypeInfo> eventInfoList = new ArrayList<EventTypeInfo>();

		NodeList eventNodes = ((Element) eventInfoNode).getElementsByTagName(EXTENSION_EVENT_TAGNAME);
		for (int i = 0; i < eventNodes.getLength(); i++) {
			EventTypeInfo eventInfo = new EventTypeInfo();
			Element eventElement = ((Element) eventNodes.item(i));

			eventInfo.setEventID(eventElement.getAttribute(EXTENSION_EVENT_ID_ATTRIBUTENAME));
			eventInfoList.add(eventInfo);
		}

		EventTypeInfo[] eventInfo = new EventTypeInfo[eventInfoList.size()];
		eventInfoList.toArray(eventInfo);
		return eventInfo;
	}

	/**
	 * Mirrors parseTaskInfo: each <fault> descendant becomes a FaultTypeInfo whose id comes from
	 * the "id" attribute.
	 */
	private static FaultTypeInfo[] parseFaultInfo(Node faultInfoNode) {
		ArrayList<FaultTypeInfo> faultInfoList = new ArrayList<FaultTypeInfo>();

		NodeList faultNodes = ((Element) faultInfoNode).getElementsByTagName(EXTENSION_FAULT_TAGNAME);
		for (int i = 0; i < faultNodes.getLength(); i++) {
			FaultTypeInfo faultInfo = new FaultTypeInfo();
			Element faultElement = ((Element) faultNodes.item(i));

			faultInfo.setFaultID(faultElement.getAttribute(EXTENSION_FAULT_ID_ATTRIBUTENAME));
			faultInfoList.add(faultInfo);
		}

		FaultTypeInfo[] faultInfo = new FaultTypeInfo[faultInfoList.size()];
		faultInfoList.toArray(faultInfo);
		return faultInfo;
	}

	/**
	 * Walks the direct children of <solution> and collects scalar URLs plus repeated <managedVm>,
	 * <managedEntityType> and <tab> entries. It throws a RuntimeException when a required piece is
	 * missing.
	 */
	private static SolutionData parseSolutionInfo(Node solutionNode) {
		String healthInfoUrl = null;
		String iconUrl = null;
		List<ManagedVm> managedVms = new ArrayList<ManagedVm>();
		List<ManagedEntityInfo> managedEntityInfo = new ArrayList<ManagedEntityInfo>();
		List<TabInfo> tabInfo = new ArrayList<TabInfo>();

		// For each child node in the solution node
		NodeList solutionChildNodes = solutionNode.getChildNodes();
		// Only direct children are examined, so the nested <type>, <url> and <description>
		// elements inside the repeated entries are not confused with one another.
		for (int i = 0; i < solutionChildNodes.getLength(); i++) {
			Node node = solutionChildNodes.item(i);

			// If the child node is not a comment node
			if (node.getNodeType() != Node.COMMENT_NODE) {

				// If the child node is <healthInfoUrl>
				String nodeName = node.getNodeName();
				if (nodeName.equals(EXTENSION_HEALTHURL_TAGNAME)) {
					// Later <healthInfoUrl> or <iconUrl> elements overwrite earlier ones, so the
					// last occurrence wins.
					healthInfoUrl = node.getFirstChild().getNodeValue();
				}
				// If the child node is <iconUrl>
				else if (nodeName.equals(EXTENSION_ICONURL_TAGNAME)) {
					iconUrl = node.getFirstChild().getNodeValue();
				}
				// If the child node is <managedVm>
				else if (nodeName.equals(EXTENSION_MANAGEDVM_TAGNAME)) {
					// Only the direct children of <managedVm> are scanned. Text and comment nodes
					// have names such as "#text" that match neither tag, so they are ignored
					// without an explicit type check.
					NodeList children = node.getChildNodes();
					String moId = null;
					String type = null;

					for (int j = 0; j < children.getLength(); ++j) {
						Node childNode = children.item(j);
						String childName = childNode.getNodeName();

						if (childName.equals(EXTENSION_MANAGEDMOID_TAGNAME)) {
							moId = childNode.getFirstChild().getNodeValue();
						} else if (childName.equals(EXTENSION_MANAGEDTYPE_TAGNAME)) {
							type = childNode.getFirstChild().getNodeValue();
						}
					}
					// throw exception if type and moId are not available here
					if (moId == null || type == null) {
						throw new RuntimeException("The <" + EXTENSION_MANAGEDVM_TAGNAME + "> tag"
								+ " should contain one of <" + EXTENSION_MANAGEDMOID_TAGNAME + ">,"
								+ " and <" + EXTENSION_MANAGEDTYPE_TAGNAME + "> tags.");
					}

					managedVms.add(new ManagedVm(moId, type));
				}
				// If the child node is <managedEntityType>
				else if (nodeName.equals(EXTENSION_MANAGEDENTITY_TAGNAME)) {
					NodeList children = node.getChildNodes();
					String type = null;
					String url = null;
					String description = null;

					// Each of the three tags is taken from a direct child. If a tag is repeated,
					// its last value is kept.
					for (int j = 0; j < children.getLength(); ++j) {
						Node childNode = children.item(j);
						String childName = childNode.getNodeName();

						if (childName.equals(EXTENSION_TYPE_TAGNAME)) {
							type = childNode.getFirstChild().getNodeValue();
						} else if (childName.equals(EXTENSION_SMALLICONURL_TAGNAME)) {
							url = childNode.getFirstChild().getNodeValue();
						} else if (childName.equals(EXTENSION_MANAGEDENTITYDESCRIPTION_TAGNAME)) {
							description = childNode.getFirstChild().getNodeValue();
						}
					}
					// throw exception if the type, smallIconUrl and description are not available
					// here
					if (type == null || url == null || description == null) {
						throw new RuntimeException("The managedEntity tag"
								+ " should contain one of " + EXTENSION_TYPE_TAGNAME + ", "
								+ EXTENSION_SMALLICONURL_TAGNAME + " and " + EXTENSION_MANAGEDENTITYDESCRIPTION_TAGNAME + " tags.");
					}

					// The third constructor argument is passed as null, while the small icon URL
					// from <smallIconUrl> goes in the second position.
					managedEntityInfo.add(new ManagedEntityInfo(type, url, null, description));
				}
				// If the child node is <tab>
				else if (nodeName.equals(EXTENSION_TAB_TAGNAME)) {
					NodeList children = node.getChildNodes();
					String label = null;
					String url = null;

					// Same scan pattern as above: direct children only, last occurrence wins, and
					// other node names are ignored.
					for (int j = 0; j < children.getLength(); ++j) {
						Node childNode = children.item(j);
						String childName = childNode.getNodeName();

						if (childName.equals(EXTENSION_LABEL_TAGNAME)) {
							label = childNode.getFirstChild().getNodeValue();
						} else if (childName.equals(EXTENSION_URL_TAGNAME)) {
							url = childNode.getFirstChild().getNodeValue();
						}
					}
					// throw exception if the label and url are not available in the tag
					if (label == null || url == null) {
						throw new RuntimeException("The <" + EXTENSION_TAB_TAGNAME + "> tag"
								+ " should contain one of <" + EXTENSION_LABEL_TAGNAME + "> and"
								+ " <" + EXTENSION_URL_TAGNAME + "> tags.");
					}

					tabInfo.add(new TabInfo(label, url));
				}
			}
		}
		// throw exception if healthInfoUrl is not found here
		if (healthInfoUrl == null) {
			throw new RuntimeException("<" + EXTENSION_HEALTHURL_TAGNAME + "> tag not found");
		}

		// Empty lists become zero-length arrays, so a solution with no managed VMs, entity types
		// or tabs still yields non-null arrays.
		return new SolutionData(new HealthInfo(healthInfoUrl), iconUrl,
				managedVms.toArray(new ManagedVm[0]),
				managedEntityInfo.toArray(new ManagedEntityInfo[0]), tabInfo.toArray(new TabInfo[0]));
	}

}
