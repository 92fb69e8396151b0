/*
 * Stand-in for the portal kernel's ModelPermissionsImpl, which ServiceContextFactory creates and
 * which the served API jar leaves out: the actions each role gets on a new model.
 */
package com.liferay.portal.kernel.internal.service.permission;

import com.liferay.portal.kernel.service.permission.ModelPermissions;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

/**
 * Keeps each role's action IDs in insertion order with duplicates dropped. An unknown role gives
 * an empty array.
 */
public class ModelPermissionsImpl implements ModelPermissions {

	public static final String RESOURCE_NAME_ALL_RESOURCES = "ALL_RESOURCES";

	public static final String RESOURCE_NAME_FIRST_RESOURCE = "FIRST_RESOURCE";

	public static final String RESOURCE_NAME_UNINITIALIZED = "UNINITIALIZED";

	public ModelPermissionsImpl(String resourceName) {
		_resourceName = resourceName;
	}

	@Override
	public void addRolePermissions(String roleName, String... actionIds) {
		Set<String> roleActionIds = _actionIds.computeIfAbsent(roleName, key -> new LinkedHashSet<>());

		for (String actionId : actionIds) {
			roleActionIds.add(actionId);
		}
	}

	@Override
	public ModelPermissions clone() {
		ModelPermissionsImpl modelPermissions = new ModelPermissionsImpl(_resourceName);

		_actionIds.forEach((roleName, actionIds) -> modelPermissions.addRolePermissions(roleName, actionIds.toArray(new String[0])));

		return modelPermissions;
	}

	@Override
	public String[] getActionIds(String roleName) {
		return _actionIds.getOrDefault(roleName, new LinkedHashSet<>()).toArray(new String[0]);
	}

	@Override
	public String getResourceName() {
		return _resourceName;
	}

	@Override
	public Collection<String> getRoleNames() {
		return _actionIds.keySet();
	}

	@Override
	public void setResourceName(String resourceName) {
		_resourceName = resourceName;
	}

	private final Map<String, Set<String>> _actionIds = new LinkedHashMap<>();
	private String _resourceName;

}
