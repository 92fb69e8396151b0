/*
 * Stand-in for the Liferay portal that hosts this module: starts the service registry (Liferay's
 * own BasicRegistryImpl), sets the kernel facades (PortalUtil, LanguageUtil, PropsUtil...) to
 * stand-ins or to served portal-impl classes, registers the in-memory services over the Store and
 * the sibling modules' services, then starts the module's components as the OSGi runtime does.
 */
package ru.briledex.stub;

import com.liferay.counter.kernel.service.CounterLocalService;
import com.liferay.document.library.kernel.service.DLAppService;
import com.liferay.dynamic.data.mapping.service.DDMTemplateLocalService;
import com.liferay.petra.io.StreamUtil;
import com.liferay.petra.string.StringPool;
import com.liferay.expando.kernel.model.ExpandoBridge;
import com.liferay.expando.kernel.util.ExpandoBridgeFactory;
import com.liferay.portal.bean.BeanPropertiesImpl;
import com.liferay.portal.json.JSONObjectImpl;
import com.liferay.portal.kernel.bean.BeanPropertiesUtil;
import com.liferay.portal.kernel.bean.BeanLocator;
import com.liferay.portal.kernel.bean.PortalBeanLocatorUtil;
import com.liferay.portal.kernel.dao.orm.RestrictionsFactory;
import com.liferay.portal.kernel.dao.orm.RestrictionsFactoryUtil;
import com.liferay.portal.kernel.json.JSONFactory;
import com.liferay.portal.kernel.json.JSONFactoryUtil;
import com.liferay.portal.kernel.json.JSONObject;
import com.liferay.portal.kernel.language.Language;
import com.liferay.portal.kernel.language.LanguageUtil;
import com.liferay.portal.kernel.model.Layout;
import com.liferay.portal.kernel.model.PortletApp;
import com.liferay.portal.kernel.portlet.LiferayPortletRequest;
import com.liferay.portal.kernel.portlet.PortalPreferences;
import com.liferay.portal.kernel.portlet.PortletPreferencesFactory;
import com.liferay.portal.kernel.portlet.PortletPreferencesFactoryUtil;
import com.liferay.portal.kernel.portletdisplaytemplate.PortletDisplayTemplateManager;
import com.liferay.portal.kernel.portlet.FriendlyURLMapper;
import com.liferay.portal.kernel.portlet.Route;
import com.liferay.portal.kernel.portlet.Router;
import com.liferay.portal.kernel.search.IndexerRegistry;
import com.liferay.portal.kernel.search.Sort;
import com.liferay.portal.kernel.search.SortFactory;
import com.liferay.portal.kernel.security.auth.session.AuthenticatedSessionManager;
import com.liferay.portal.kernel.security.auth.PrincipalException;
import com.liferay.portal.kernel.security.permission.PermissionChecker;
import com.liferay.portal.kernel.security.xml.SecureXMLFactoryProvider;
import com.liferay.portal.kernel.security.xml.SecureXMLFactoryProviderUtil;
import com.liferay.portal.kernel.security.permission.ResourceActions;
import com.liferay.portal.kernel.security.permission.ResourceActionsUtil;
import com.liferay.portal.kernel.service.ClassNameLocalService;
import com.liferay.portal.kernel.template.TemplateVariableGroup;
import com.liferay.portal.kernel.service.CompanyLocalService;
import com.liferay.portal.kernel.service.GroupLocalService;
import com.liferay.portal.kernel.service.LayoutLocalService;
import com.liferay.portal.kernel.service.OrganizationLocalService;
import com.liferay.portal.kernel.service.PortletLocalService;
import com.liferay.portal.kernel.service.PortletPreferencesLocalService;
import com.liferay.portal.kernel.service.ResourcePermissionLocalService;
import com.liferay.portal.kernel.service.RoleLocalService;
import com.liferay.portal.kernel.service.UserGroupGroupRoleLocalService;
import com.liferay.portal.kernel.service.UserGroupRoleLocalService;
import com.liferay.portal.kernel.service.UserLocalService;
import com.liferay.portal.kernel.service.permission.PortletPermission;
import com.liferay.portal.kernel.service.permission.PortletPermissionUtil;
import com.liferay.portal.kernel.theme.ThemeDisplay;
import com.liferay.portal.kernel.util.CalendarFactoryUtil;
import com.liferay.portal.kernel.util.FastDateFormatFactoryUtil;
import com.liferay.portal.kernel.util.File;
import com.liferay.portal.kernel.util.FileUtil;
import com.liferay.portal.kernel.util.FriendlyURLNormalizer;
import com.liferay.portal.kernel.util.Http;
import com.liferay.portal.kernel.util.HtmlUtil;
import com.liferay.portal.kernel.util.HttpUtil;
import com.liferay.portal.kernel.util.InfrastructureUtil;
import com.liferay.portal.kernel.util.LocaleUtil;
import com.liferay.portal.kernel.util.LocalizationUtil;
import com.liferay.portal.kernel.util.Portal;
import com.liferay.portal.kernel.util.PortalUtil;
import com.liferay.portal.kernel.util.Props;
import com.liferay.portal.kernel.util.PropsKeys;
import com.liferay.portal.kernel.util.PropsUtil;
import com.liferay.portal.kernel.util.URLCodec;
import com.liferay.portal.kernel.util.WebKeys;
import com.liferay.portal.kernel.xml.Document;
import com.liferay.portal.kernel.xml.DocumentException;
import com.liferay.portal.kernel.xml.SAXReader;
import com.liferay.portal.kernel.xml.UnsecureSAXReaderUtil;
import com.liferay.portal.util.CalendarFactoryImpl;
import com.liferay.portal.xml.DocumentImpl;
import com.liferay.portal.util.FastDateFormatFactoryImpl;
import com.liferay.portal.util.HtmlImpl;
import com.liferay.portal.util.LocalizationImpl;
import com.liferay.portlet.display.template.PortletDisplayTemplate;
import com.liferay.portlet.internal.RouterImpl;
import com.liferay.registry.BasicRegistryImpl;
import com.liferay.registry.Registry;
import com.liferay.registry.RegistryUtil;
import com.liferay.registry.ServiceReference;
import com.liferay.registry.collections.ServiceTrackerMapFactory;
import com.liferay.registry.collections.ServiceTrackerMapFactoryUtil;
import com.liferay.users.admin.kernel.util.UsersAdmin;
import com.liferay.users.admin.kernel.util.UsersAdminUtil;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.io.StringReader;
import java.sql.Connection;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.MissingResourceException;
import java.util.ResourceBundle;
import java.util.Set;

import javax.portlet.ActionRequest;
import javax.portlet.ActionResponse;
import javax.portlet.PortletRequest;
import javax.portlet.PortletResponse;
import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.sql.DataSource;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.stream.XMLInputFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import org.springframework.core.io.DefaultResourceLoader;
import org.springframework.mock.web.MockServletContext;

import ru.briledex.contacts.award.service.AwardLinkLocalService;
import ru.briledex.contacts.award.service.AwardLocalService;
import ru.briledex.stub.activearea.ActiveAreaServices;
import ru.briledex.stub.award.AwardServices;
import ru.briledex.widget.active.area.image.service.ActiveAreaImageLocalService;
import ru.briledex.widget.active.area.image.service.ActiveAreaLocalService;

public class Host {

	/** Attribute under which a portlet request carries its servlet request. */
	public static final String HTTP_REQUEST = "stub.httpServletRequest";

	/** Attribute under which a portlet request carries its servlet response. */
	public static final String HTTP_RESPONSE = "stub.httpServletResponse";

	public static final String SYMBOLIC_NAME = "ru.briledex.contacts.web";

	public Host(Store store) throws Exception {
		this.store = store;

		RegistryUtil.setRegistry(new BasicRegistryImpl());

		registry = RegistryUtil.getRegistry();
		indexer = new UserIndexer(store, registry);
		components = new Components(registry, store.configurations);
		servletContext = new MockServletContext("META-INF/resources", new DefaultResourceLoader(getClass().getClassLoader()));

		ServiceTrackerMapFactoryUtil.setServiceTrackerMapFactory(
			Bean.service(ServiceTrackerMapFactory.class, new TrackerMaps(registry)));
		PropsUtil.setProps(Bean.service(Props.class, new Object() {

			public String get(String key) {
				// Every key but the index date pattern gives null, and every array or property set
				// is empty, unlike the portal, which reads its keys from its properties files.
				return key.equals(PropsKeys.INDEX_DATE_FORMAT_PATTERN) ? "yyyyMMddHHmmss" : null;
			}

			public String[] getArray(String key) {
				return new String[0];
			}

			public Properties getProperties() {
				return new Properties();
			}

			public Properties getProperties(String prefix, boolean removePrefix) {
				return new Properties();
			}

		}));
		new LanguageUtil().setLanguage(Bean.service(Language.class, new Languages()));
		new PortalUtil().setPortal(portal);
		new JSONFactoryUtil().setJSONFactory(Bean.service(JSONFactory.class, new Object() {

			public JSONObject createJSONObject() {
				return new JSONObjectImpl();
			}

		}));
		new CalendarFactoryUtil().setCalendarFactory(new CalendarFactoryImpl());
		new HttpUtil().setHttp(Bean.service(Http.class, new Object() {

			public String decodePath(String path) {
				return URLCodec.decodeURL(path.replace("+", "%2B"));
			}

			public String decodeURL(String url) {
				return URLCodec.decodeURL(url);
			}

			public boolean hasProtocol(String url) {
				return url.matches("[a-zA-Z][\\w+.-]*://.*");
			}

		}));
		new HtmlUtil().setHtml(new HtmlImpl());
		new FastDateFormatFactoryUtil().setFastDateFormatFactory(new FastDateFormatFactoryImpl());
		new FileUtil().setFile(Bean.service(File.class, new Object() {

			public byte[] getBytes(InputStream inputStream) throws IOException {
				ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();

				StreamUtil.transfer(inputStream, byteArrayOutputStream);

				return byteArrayOutputStream.toByteArray();
			}

		}));
		new InfrastructureUtil().setDataSource(Bean.service(DataSource.class, new Object() {

			public Connection getConnection() {
				return Bean.service(Connection.class, new Object() {

					public void close() {
					}

				});
			}

		}));
		new LocalizationUtil().setLocalization(new LocalizationImpl());
		new SecureXMLFactoryProviderUtil().setSecureXMLFactoryProvider(
			Bean.service(SecureXMLFactoryProvider.class, new Object() {

				public XMLInputFactory newXMLInputFactory() {
					XMLInputFactory xmlInputFactory = XMLInputFactory.newInstance();

					xmlInputFactory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, false);
					xmlInputFactory.setProperty(XMLInputFactory.SUPPORT_DTD, false);

					return xmlInputFactory;
				}

			}));
		new RestrictionsFactoryUtil().setRestrictionsFactory(
			Bean.service(RestrictionsFactory.class, new StubDynamicQuery.Restrictions()));
		new PortletPreferencesFactoryUtil().setPortletPreferencesFactory(
			Bean.service(PortletPreferencesFactory.class, new Object() {

				public PortalPreferences getPortalPreferences(PortletRequest portletRequest) {
					return Bean.service(PortalPreferences.class, new Object() {

						public String getValue(String namespace, String key, String defaultValue) {
							return portalPreferences.getOrDefault(namespace + "#" + key, defaultValue);
						}

						public void setValue(String namespace, String key, String value) {
							portalPreferences.put(namespace + "#" + key, value);
						}

					});
				}

			}));
		new UnsecureSAXReaderUtil().setSAXReader(Bean.service(SAXReader.class, new Object() {

			public Document read(String xml) throws DocumentException {
				try {
					return new DocumentImpl(new org.dom4j.io.SAXReader().read(new StringReader(xml)));
				}
				catch (org.dom4j.DocumentException de) {
					throw new DocumentException(de);
				}
			}

		}));
		new BeanPropertiesUtil().setBeanProperties(new BeanPropertiesImpl());
		new ResourceActionsUtil().setResourceActions(Bean.service(ResourceActions.class, new Object() {

			public List<String> getModelResourceGroupDefaultActions(String name) {
				return new ArrayList<>();
			}

			public List<String> getModelResourceGuestDefaultActions(String name) {
				return new ArrayList<>();
			}

		}));
		new PortletPermissionUtil().setPortletPermission(Bean.service(PortletPermission.class, new Object() {

			public void check(
					PermissionChecker permissionChecker, long groupId, Layout layout, String portletId, String actionId)
				throws PrincipalException {

				// Only a company administrator passes, whatever the action, unlike the portal,
				// which checks the user's permission for that action on the portlet.
				if (!permissionChecker.isCompanyAdmin()) {
					throw new PrincipalException(
						"User " + permissionChecker.getUserId() + " must have " + actionId + " permission for " + portletId);
				}
			}

		}));
		new UsersAdminUtil().setUsersAdmin(Bean.service(UsersAdmin.class, indexer));
		PortalBeanLocatorUtil.setBeanLocator(Bean.service(BeanLocator.class, new Object() {

			public Object locate(String name) {
				return services.get(name);
			}

		}));

		Services.Portal portalServices = new Services.Portal(store);

		service(UserLocalService.class, new Services.Users(store));
		service(OrganizationLocalService.class, new Services.Organizations(store));
		service(GroupLocalService.class, new Services.Groups(store));
		service(RoleLocalService.class, new Services.Roles(store));
		service(UserGroupRoleLocalService.class, new Services.UserGroupRoles(store));
		service(UserGroupGroupRoleLocalService.class, new Services.UserGroupRoles(store));
		service(ResourcePermissionLocalService.class, new Services.ResourcePermissions(store));
		service(PortletPreferencesLocalService.class, new Services.Preferences(store));
		service(DDMTemplateLocalService.class, new Services.Templates(store));
		service(CompanyLocalService.class, portalServices);
		service(ClassNameLocalService.class, portalServices);
		service(CounterLocalService.class, portalServices);
		service(LayoutLocalService.class, portalServices);
		service(DLAppService.class, new Services.Documents(store));
		service(PortletLocalService.class, new Object() {

			public com.liferay.portal.kernel.model.Portlet getPortletById(long companyId, String portletId) {
				return driver.getPortletById(companyId, portletId);
			}

			public PortletApp getPortletApp(String servletContextName) {
				return Bean.service(PortletApp.class, new Object() {

					public boolean isWARFile() {
						return true;
					}

				});
			}

		});
		service(PortletDisplayTemplate.class, new Object());
		service(AuthenticatedSessionManager.class, new Object() {

			public void login(
				HttpServletRequest request, HttpServletResponse response, String login, String password,
				boolean rememberMe, String authType) {

				// The login is stored in the session without checking the password, unlike the
				// portal, which authenticates the user before signing in.
				request.getSession().setAttribute("stub.login", login);
			}

		});
		service(IndexerRegistry.class, new Object() {

			public Object getIndexer(Class<?> clazz) {
				return getIndexer(clazz.getName());
			}

			public Object getIndexer(String className) {
				// Only the user indexer is known and any other class name gives null, unlike the
				// portal's registry, which holds every registered indexer.
				return indexer.getClassName().equals(className) ?
					Bean.service(com.liferay.portal.kernel.search.Indexer.class, indexer) : null;
			}

		});
		service(ExpandoBridgeFactory.class, new Object() {

			public ExpandoBridge getExpandoBridge(long companyId, String className) {
				Map<String, Object> values = new HashMap<>();

				values.put("modelClassName", className);
				values.put("expando", new HashMap<>());

				return Bean.service(ExpandoBridge.class, new Models.Expando(store, values));
			}

		});
		service(PortletDisplayTemplateManager.class, new Object() {

			public Map<String, TemplateVariableGroup> getTemplateVariableGroups(String language) {
				Map<String, TemplateVariableGroup> groups = new LinkedHashMap<>();
				TemplateVariableGroup fields = new TemplateVariableGroup("fields");
				TemplateVariableGroup general = new TemplateVariableGroup("general-variables");

				fields.addVariable("entries", List.class, PortletDisplayTemplateManager.ENTRIES);
				fields.addVariable("entry", Object.class, "entry");
				general.addVariable("theme-display", ThemeDisplay.class, "themeDisplay");
				general.addVariable("locale", Locale.class, "locale");
				groups.put(fields.getLabel(), fields);
				groups.put(general.getLabel(), general);

				return groups;
			}

		});
		service(SortFactory.class, new Object() {

			public Sort create(String fieldName, int type, boolean reverse) {
				return new Sort(fieldName, type, reverse);
			}

		});
		service(FriendlyURLNormalizer.class, new Object() {

			public String normalize(String friendlyURL) {
				return friendlyURL.toLowerCase().replaceAll("[^a-z0-9_-]+", "-");
			}

		});
		registry.registerService(Portal.class, portal);

		AwardServices awardServices = new AwardServices(store);

		service(AwardLocalService.class, awardServices);
		service(AwardLinkLocalService.class, awardServices);

		ActiveAreaServices activeAreaServices = new ActiveAreaServices(store);

		service(ActiveAreaLocalService.class, activeAreaServices.areas());
		service(ActiveAreaImageLocalService.class, activeAreaServices.images());

		Map<String, Object> properties = new HashMap<>();

		properties.put("osgi.web.symbolicname", SYMBOLIC_NAME);
		registry.registerService(ServletContext.class, servletContext, properties);

		components.start(getClass().getClassLoader(), SYMBOLIC_NAME);

		for (ServiceReference<FriendlyURLMapper> reference : registry.getServiceReferences(
				FriendlyURLMapper.class, "(objectClass=" + FriendlyURLMapper.class.getName() + ")")) {

			route(registry.getService(reference), reference);
		}
	}

	/** As the portal's mapper tracker: the routes file of the mapper's property becomes its router. */
	private void route(FriendlyURLMapper mapper, ServiceReference<FriendlyURLMapper> reference) throws Exception {
		Router router = new RouterImpl();
		String path = (String)reference.getProperty("com.liferay.portlet.friendly-url-routes");
		DocumentBuilderFactory documentBuilderFactory = DocumentBuilderFactory.newInstance();

		documentBuilderFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);

		org.w3c.dom.Document routes = documentBuilderFactory.newDocumentBuilder().parse(
			getClass().getClassLoader().getResourceAsStream(path));
		NodeList routeElements = routes.getElementsByTagName("route");

		for (int i = 0; i < routeElements.getLength(); i++) {
			Element routeElement = (Element)routeElements.item(i);
			Route route = router.addRoute(routeElement.getElementsByTagName("pattern").item(0).getTextContent());
			NodeList parameters = routeElement.getChildNodes();

			for (int j = 0; j < parameters.getLength(); j++) {
				if (!(parameters.item(j) instanceof Element)) {
					continue;
				}

				Element parameter = (Element)parameters.item(j);
				String name = parameter.getAttribute("name");

				switch (parameter.getTagName()) {
					case "generated-parameter":
						route.addGeneratedParameter(name, parameter.getTextContent());

						break;
					case "ignored-parameter":
						route.addIgnoredParameter(name);

						break;
					case "implicit-parameter":
						route.addImplicitParameter(name, parameter.getTextContent());

						break;
					case "overridden-parameter":
						route.addOverriddenParameter(name, parameter.getTextContent());

						break;
				}
			}
		}

		mapper.setRouter(router);
		mapper.setPortletId((String)reference.getProperty("javax.portlet.name"));
	}

	/** The portlet container stand-in the host hands portlet lookups to. */
	public PortletDriver driver;

	public final Components components;
	public final UserIndexer indexer;
	public final Portal portal = Bean.service(Portal.class, new Portals());
	public final Registry registry;
	public final MockServletContext servletContext;
	public final Store store;

	/** Behaviour of the Portal stand-in. */
	public class Portals {

		public void copyRequestParameters(ActionRequest actionRequest, ActionResponse actionResponse) {
			try {
				actionResponse.setRenderParameters(actionRequest.getParameterMap());
			}
			catch (IllegalStateException ise) {

				// Redirected: there is no render to carry the parameters to

			}
		}

		public String getCanonicalURL(String completeURL, ThemeDisplay themeDisplay, Layout layout, boolean forceLayoutFriendlyURL) {
			// The URL comes back unchanged, unlike the portal, which builds a canonical URL from
			// the layout.
			return completeURL;
		}

		public Map<String, Serializable> getExpandoBridgeAttributes(ExpandoBridge expandoBridge, HttpServletRequest request) {
			Map<String, Serializable> attributes = new HashMap<>();

			for (String name : expandoBridge.getAttributes(false).keySet()) {
				String value = request.getParameter("ExpandoAttribute--" + name + "--");

				if (value != null) {
					attributes.put(name, value);
				}
			}

			return attributes;
		}

		public String getUserPassword(HttpServletRequest request) {
			return (String)request.getSession().getAttribute(WebKeys.USER_PASSWORD);
		}

		public long getUserId(HttpServletRequest request) {
			return ((ThemeDisplay)request.getAttribute(WebKeys.THEME_DISPLAY)).getUserId();
		}

		public String getCurrentURL(HttpServletRequest request) {
			return request.getRequestURI();
		}

		public String getLayoutURL(ThemeDisplay themeDisplay) {
			return "/web/guest";
		}

		public String getPathFriendlyURLPrivateGroup() {
			return "/group";
		}

		public String getPathFriendlyURLPrivateUser() {
			return "/user";
		}

		public String getPathFriendlyURLPublic() {
			return "/web";
		}

		public String getPathMain() {
			return "/c";
		}

		public String getPortalURL(HttpServletRequest request) {
			// A fixed host and port, unlike the portal, which takes them from the request.
			return "http://localhost:8080";
		}

		public String getPortalURL(ThemeDisplay themeDisplay) {
			return "http://localhost:8080";
		}

		/** The portal's own request parameters, which portlets' friendly URLs may not set namespaced. */
		public boolean isReservedParameter(String name) {
			return name.startsWith("p_") || name.startsWith("doAs") || name.startsWith("referer");
		}

		public String getPortletNamespace(String portletId) {
			return "_" + portletId + "_";
		}

		public String getPortletId(HttpServletRequest request) {
			return (String)request.getAttribute(WebKeys.PORTLET_ID);
		}

		public long getCompanyId(HttpServletRequest request) {
			return ((ThemeDisplay)request.getAttribute(WebKeys.THEME_DISPLAY)).getCompanyId();
		}

		public long getDefaultCompanyId() {
			// The first Company row in the Store counts as the default company, unlike the portal,
			// which picks the company with the configured default web id.
			return Bean.of(store.rows(com.liferay.portal.kernel.model.Company.class).get(0)).id();
		}

		public HttpServletRequest getHttpServletRequest(PortletRequest portletRequest) {
			return (HttpServletRequest)portletRequest.getAttribute(HTTP_REQUEST);
		}

		public HttpServletResponse getHttpServletResponse(PortletResponse portletResponse) {
			return (HttpServletResponse)responses.get(portletResponse);
		}

		public String getLayoutFriendlyURL(Layout layout, ThemeDisplay themeDisplay) {
			// Always under the public path /web, even for a private layout, which the portal puts
			// under its private group path.
			return "/web" + layout.getGroup().getFriendlyURL() + layout.getFriendlyURL();
		}

		public HttpServletRequest getOriginalServletRequest(HttpServletRequest request) {
			// The request is returned as it is, unlike the portal, which unwraps request wrappers
			// down to the original servlet request.
			return request;
		}

		public LiferayPortletRequest getLiferayPortletRequest(PortletRequest portletRequest) {
			return Bean.service(LiferayPortletRequest.class, new Object() {

				public long getPlid() {
					// The plid is always 0 here, unlike the portal, where it is the plid of the
					// layout the request targets.
					return 0;
				}

				public String getPortletName() {
					return getPortletId(portletRequest);
				}

			});
		}

		public String getPortletId(PortletRequest portletRequest) {
			return (String)portletRequest.getAttribute(WebKeys.PORTLET_ID);
		}

		public long getUserId(PortletRequest portletRequest) {
			return ((ThemeDisplay)portletRequest.getAttribute(WebKeys.THEME_DISPLAY)).getUserId();
		}

		public String escapeRedirect(String url) {
			// The URL comes back unchanged, unlike the portal, which first checks a redirect
			// against its allowed domains.
			return url;
		}

		public void storePreferences(javax.portlet.PortletPreferences portletPreferences) throws Exception {
			portletPreferences.store();
		}

	}

	/** Behaviour of the Language stand-in: the module's content/Language.properties. */
	public class Languages {

		public String format(Locale locale, String pattern, Object argument, boolean translate) {
			return MessageFormat.format(get(locale, pattern), translate ? get(locale, String.valueOf(argument)) : argument);
		}

		public Set<Locale> getAvailableLocales() {
			// Only US English and Russian are available, unlike the portal, which takes its
			// locales from its configuration.
			return new LinkedHashSet<>(Arrays.asList(LocaleUtil.US, new Locale("ru", "RU")));
		}

		public boolean isAvailableLocale(Locale locale) {
			return getAvailableLocales().contains(locale);
		}

		public boolean isDuplicateLanguageCode(String languageCode) {
			return getAvailableLocales().stream().filter(locale -> locale.getLanguage().equals(languageCode)).count() > 1;
		}

		public String getLanguageId(Locale locale) {
			return LocaleUtil.toLanguageId(locale);
		}

		public String get(Locale locale, String key) {
			return get(ResourceBundle.getBundle("content.Language", locale, Host.class.getClassLoader()), key);
		}

		public String get(ResourceBundle resourceBundle, String key) {
			try {
				return resourceBundle.getString(key);
			}
			catch (MissingResourceException mre) {
				return key;
			}
		}

	}

	/** The signed-in user's portal preferences, by namespace and key. */
	public final Map<String, String> portalPreferences = new HashMap<>();

	public final Map<PortletResponse, HttpServletResponse> responses = new HashMap<>();

	private <T> void service(Class<T> type, Object behaviour) {
		T service = Bean.service(type, behaviour);

		services.put(type.getName(), service);
		registry.registerService(type, service);
	}

	private final Map<String, Object> services = new HashMap<>();

}
