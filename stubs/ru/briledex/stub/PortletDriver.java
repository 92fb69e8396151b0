/*
 * Stand-in for the portal's portlet container: builds the portlet config, the theme display and
 * mock requests (spring-test) the way the portal hands them to a portlet, and calls the portlet's
 * own render, processAction and serveResource, or its ConfigurationAction.
 */
package ru.briledex.stub;

import com.liferay.portal.kernel.model.Company;
import com.liferay.portal.kernel.model.Group;
import com.liferay.portal.kernel.model.Layout;
import com.liferay.portal.kernel.model.Role;
import com.liferay.portal.kernel.model.User;
import com.liferay.portal.kernel.portlet.ConfigurationAction;
import com.liferay.portal.kernel.portlet.LiferayPortletConfig;
import com.liferay.portal.kernel.portlet.PortletBag;
import com.liferay.portal.kernel.portlet.PortletBagPool;
import com.liferay.portal.kernel.portlet.PortletConfigFactory;
import com.liferay.portal.kernel.portlet.PortletConfigFactoryUtil;
import com.liferay.portal.kernel.model.ResourceConstants;
import com.liferay.portal.kernel.model.ResourcePermission;
import com.liferay.portal.kernel.security.permission.PermissionChecker;
import com.liferay.portal.kernel.security.permission.PermissionThreadLocal;
import com.liferay.portal.kernel.theme.ThemeDisplay;
import com.liferay.portal.kernel.util.LocaleUtil;
import com.liferay.portal.kernel.util.WebKeys;
import com.liferay.registry.ServiceReference;

import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.TreeMap;

import javax.portlet.ActionRequest;
import javax.portlet.Portlet;
import javax.portlet.PortletConfig;
import javax.portlet.PortletContext;
import javax.portlet.ResourceResponse;
import javax.portlet.ResourceServingPortlet;
import javax.servlet.ServletContext;
import javax.portlet.PortletRequest;
import javax.portlet.PortletResponse;

import org.springframework.core.io.DefaultResourceLoader;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.mock.web.MockHttpSession;
import org.springframework.mock.web.portlet.MockActionRequest;
import org.springframework.mock.web.portlet.MockActionResponse;
import org.springframework.mock.web.portlet.MockPortalContext;
import org.springframework.mock.web.portlet.MockPortletConfig;
import org.springframework.mock.web.portlet.MockPortletContext;
import org.springframework.mock.web.portlet.MockPortletPreferences;
import org.springframework.mock.web.portlet.MockPortletRequest;
import org.springframework.mock.web.portlet.MockRenderRequest;
import org.springframework.mock.web.portlet.MockRenderResponse;
import org.springframework.mock.web.portlet.MockResourceRequest;
import org.springframework.mock.web.portlet.MockResourceResponse;

/**
 * Registers a portlet config factory, plus a portlet model and bag for each portlet in the host's
 * registry, then drives requests. Each call builds a theme display from the chosen user and site,
 * fills mock portlet and servlet requests, sets the thread's permission checker, and calls the
 * portlet or its ConfigurationAction. It leaves the view, redirect or content on the returned
 * request. Configs, preferences, initialised portlets and the session are kept across calls.
 */
public class PortletDriver {

	public PortletDriver(Host host) throws Exception {
		this.host = host;

		host.driver = this;

		portletContext = new MockPortletContext("META-INF/resources", new DefaultResourceLoader(getClass().getClassLoader()));

		new PortletConfigFactoryUtil().setPortletConfigFactory(Bean.service(PortletConfigFactory.class, new Object() {

			public PortletConfig create(com.liferay.portal.kernel.model.Portlet portlet, ServletContext servletContext)
				throws Exception {

				return config(portlet.getPortletId());
			}

		}));

		for (ServiceReference<Portlet> reference : host.registry.getServiceReferences(Portlet.class, null)) {
			String portletName = (String)reference.getProperty("javax.portlet.name");
			Map<String, Object> values = new HashMap<>();

			values.put("portletId", portletName);
			values.put("portletName", portletName);
			portlets.put(portletName, Bean.of(com.liferay.portal.kernel.model.Portlet.class, "portletId", values, null));
			PortletBagPool.put(portletName, Bean.service(PortletBag.class, new Object() {

				public ServletContext getServletContext() {
					return host.servletContext;
				}

			}));
		}
	}

	/** Behaviour of the PortletLocalService stand-in: the module's portlets. */
	public com.liferay.portal.kernel.model.Portlet getPortletById(long companyId, String portletId) {
		// The companyId is ignored, so each portlet id gives the same model for any company.
		return portlets.get(portletId);
	}

	/** The signed-in user by screen name (none: a guest), the real user when impersonating, the site. */
	public void as(String screenName, String realScreenName, String site) {
		this.screenName = screenName;
		this.realScreenName = realScreenName;
		this.site = site;
	}

	public Preferences preferences(String portletName) {
		return preferences.computeIfAbsent(portletName, k -> new Preferences());
	}

	public MockRenderRequest render(String portletName, Map<String, String[]> parameters) throws Exception {
		MockRenderRequest request = new MockRenderRequest(new MockPortalContext(), portletContext);
		MockRenderResponse response = new MockRenderResponse();

		prepare(portletName, request, response, parameters);
		portlet(portletName).render(request, response);
		request.setAttribute(VIEW, response.getIncludedUrl());

		return request;
	}

	public MockActionRequest action(String portletName, Map<String, String[]> parameters) throws Exception {
		MockActionRequest request = new MockActionRequest();
		MockActionResponse response = new MockActionResponse();

		prepare(portletName, request, response, parameters);
		portlet(portletName).processAction(request, response);
		request.setAttribute(REDIRECT, response.getRedirectedUrl());

		return request;
	}

	public MockResourceRequest resource(String portletName, Map<String, String[]> parameters) throws Exception {
		MockResourceRequest request = new MockResourceRequest(parameters.getOrDefault("p_p_resource_id", new String[] {""})[0]);
		MockResourceResponse response = new MockResourceResponse() {

			@Override
			public void setStatus(int status) {
				setProperty(ResourceResponse.HTTP_STATUS_CODE, String.valueOf(status));
			}

		};

		prepare(portletName, request, response, parameters);
		((ResourceServingPortlet)portlet(portletName)).serveResource(request, response);
		request.setAttribute(
			CONTENT, response.getProperty(ResourceResponse.HTTP_STATUS_CODE) + " " + response.getContentType() + " " +
				response.getContentAsString());

		return request;
	}

	/** The ConfigurationAction's processAction, as the portlet configuration page posts it. */
	public MockActionRequest configure(String portletName, Map<String, String[]> parameters) throws Exception {
		MockActionRequest request = new MockActionRequest();
		MockActionResponse response = new MockActionResponse();

		request.addParameter("cmd", "update");
		request.addParameter("portletResource", portletName);
		prepare(portletName, request, response, parameters);
		configurationAction(portletName).processAction(config(portletName), request, response);

		return request;
	}

	/** The ConfigurationAction's include of the configuration page. */
	public MockHttpServletRequest configurationPage(String portletName) throws Exception {
		MockHttpServletRequest request = new MockHttpServletRequest(host.servletContext);
		MockHttpServletResponse response = new MockHttpServletResponse();

		request.setParameter("portletResource", portletName);
		request.setAttribute(WebKeys.THEME_DISPLAY, themeDisplay());
		request.setAttribute(WebKeys.CTX, host.servletContext);
		configurationAction(portletName).include(config(portletName), request, response);
		request.setAttribute(VIEW, response.getIncludedUrl());

		return request;
	}

	public LiferayPortletConfig config(String portletName) throws Exception {
		LiferayPortletConfig config = configs.get(portletName);

		if (config != null) {
			return config;
		}

		ServiceReference<Portlet> reference = reference(Portlet.class, portletName);
		Config behaviour = new Config(portletContext, portletName);

		for (String key : reference.getPropertyKeys()) {
			if (key.startsWith("javax.portlet.init-param.")) {
				behaviour.addInitParameter(
					key.substring("javax.portlet.init-param.".length()), String.valueOf(reference.getProperty(key)));
			}
		}

		config = Bean.service(LiferayPortletConfig.class, behaviour);
		configs.put(portletName, config);

		return config;
	}

	public ThemeDisplay themeDisplay() throws Exception {
		ThemeDisplay themeDisplay = new ThemeDisplay();
		Company company = host.store.rows(Company.class).get(0);
		User user = (screenName == null) ? guest(company) : user(screenName);
		Group group = (site == null) ?
			host.store.first(Group.class, bean -> !"false".equals(bean.get("site"))) :
			host.store.first(Group.class, bean -> site.equals(bean.get("name")) || site.equals(String.valueOf(bean.get("groupId"))));

		themeDisplay.setCompany(company);
		// The locale is always the default one and no time zone is set, whatever the user's own
		// settings.
		themeDisplay.setLocale(LocaleUtil.getDefault());
		themeDisplay.setSiteDefaultLocale(LocaleUtil.getDefault());
		themeDisplay.setSignedIn(!user.isDefaultUser());

		themeDisplay.setPermissionChecker(Bean.service(PermissionChecker.class, new Object() {

			public long getUserId() {
				return user.getUserId();
			}

			public boolean isCompanyAdmin() {
				return Arrays.stream(user.getRoleIds()).anyMatch(
					roleId -> "Administrator".equals(host.store.get(Role.class, roleId).getName()));
			}

			/** An administrator, or a role of the user with the action on that one resource. */
			public boolean hasPermission(long groupId, String name, String primKey, String actionId) {
				// Unlike the portal, which also checks company, group and group-template scopes,
				// only individual-scope rows count here, and groupId is not used.
				return isCompanyAdmin() || (host.store.first(
					ResourcePermission.class,
					bean -> name.equals(bean.get("name")) && primKey.equals(bean.get("primKey")) &&
						Store.has(bean, "scope", ResourceConstants.SCOPE_INDIVIDUAL) && Store.has(bean, "actions", actionId) &&
						Arrays.stream(user.getRoleIds()).anyMatch(roleId -> Store.has(bean, "roleId", roleId))) != null);
			}

		}));

		themeDisplay.setUser(user);
		themeDisplay.setRealUser((realScreenName == null) ? user : user(realScreenName));

		if (group != null) {
			themeDisplay.setScopeGroupId(group.getGroupId());
			themeDisplay.setSiteGroupId(group.getGroupId());

			Layout layout = host.store.first(Layout.class, bean -> Store.has(bean, "groupId", group.getGroupId()));

			if (layout != null) {
				themeDisplay.setLayout(layout);
				themeDisplay.setPlid(layout.getPlid());
			}
		}

		return themeDisplay;
	}

	public static final String CONTENT = "stub.content";
	public static final String REDIRECT = "stub.redirect";
	public static final String VIEW = "stub.view";

	/** Portlet preferences that keep what was last stored. */
	public static class Preferences extends MockPortletPreferences {

		@Override
		public void store() {
			stored = new TreeMap<>(getMap());
		}

		public Map<String, String[]> stored = new TreeMap<>();

	}

	/** Portlet config with the module's resource bundle and the portlet's id. */
	public static class Config extends MockPortletConfig {

		public Config(PortletContext portletContext, String portletName) {
			super(portletContext, portletName);
		}

		/** The module's bundle, where javax.portlet.title is the title key of this portlet. */
		@Override
		public ResourceBundle getResourceBundle(Locale locale) {
			ResourceBundle resourceBundle = ResourceBundle.getBundle("content.Language", locale, Config.class.getClassLoader());

			return new ResourceBundle() {

				@Override
				public Enumeration<String> getKeys() {
					return resourceBundle.getKeys();
				}

				@Override
				protected Object handleGetObject(String key) {
					return resourceBundle.getObject(
						key.equals("javax.portlet.title") ? key + "." + getPortletName() : key);
				}

			};
		}

		public String getPortletId() {
			return getPortletName();
		}

	}

	private ConfigurationAction configurationAction(String portletName) throws Exception {
		return host.registry.getService(reference(ConfigurationAction.class, portletName));
	}

	private Portlet portlet(String portletName) throws Exception {
		Portlet portlet = host.registry.getService(reference(Portlet.class, portletName));

		if (initialized.add(portletName)) {
			// Init runs lazily on a portlet's first request through this driver, not at deployment
			// as in a portlet container.
			portlet.init(config(portletName));
		}

		return portlet;
	}

	private void prepare(
			String portletName, MockPortletRequest request, PortletResponse response, Map<String, String[]> parameters)
		throws Exception {

		MockHttpServletRequest httpServletRequest = new MockHttpServletRequest(host.servletContext);
		ThemeDisplay themeDisplay = themeDisplay();

		httpServletRequest.setSession(session);
		httpServletRequest.setAttribute(WebKeys.THEME_DISPLAY, themeDisplay);
		parameters.forEach(httpServletRequest::setParameter);
		host.responses.put(response, new MockHttpServletResponse());

		for (Map.Entry<String, String[]> parameter : parameters.entrySet()) {
			request.setParameter(parameter.getKey(), parameter.getValue());
		}

		request.setPreferences(preferences(portletName));
		request.setAttribute(WebKeys.THEME_DISPLAY, themeDisplay);
		request.setAttribute(WebKeys.PORTLET_ID, portletName);
		request.setAttribute(Host.HTTP_REQUEST, httpServletRequest);
		PermissionThreadLocal.setPermissionChecker(themeDisplay.getPermissionChecker());
	}

	private <T> ServiceReference<T> reference(Class<T> clazz, String portletName) throws Exception {
		return host.registry.getServiceReferences(
			clazz, "(&(objectClass=" + clazz.getName() + ")(javax.portlet.name=" + portletName + "))").iterator().next();
	}

	/** The company's default user, who stands for guests, as in the portal. */
	private User guest(Company company) {
		Map<String, Object> values = new HashMap<>();

		values.put("userId", "0");
		values.put("companyId", String.valueOf(company.getCompanyId()));
		values.put("defaultUser", "true");
		values.put("modelClassName", User.class.getName());
		values.put("screenName", "");
		values.put("expando", new HashMap<>());

		return Bean.of(User.class, "userId", values, Models.behaviour(host.store, User.class, values));
	}

	private User user(String screenName) {
		return host.store.first(User.class, bean -> screenName.equals(bean.get("screenName")));
	}

	private final Map<String, LiferayPortletConfig> configs = new HashMap<>();
	private final Set<String> initialized = new HashSet<>();
	private final Map<String, com.liferay.portal.kernel.model.Portlet> portlets = new HashMap<>();
	private final Host host;
	private final PortletContext portletContext;
	private final Map<String, Preferences> preferences = new HashMap<>();
	private String realScreenName;
	private String screenName;
	public final MockHttpSession session = new MockHttpSession();
	private String site;

}
