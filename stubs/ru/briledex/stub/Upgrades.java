/*
 * Stand-in for the portal's upgrade executor: collects the steps an UpgradeStepRegistrator
 * registers and runs them from the Store's schema version up the registered chain.
 */
package ru.briledex.stub;

import com.liferay.portal.kernel.upgrade.UpgradeStep;
import com.liferay.portal.upgrade.registry.UpgradeStepRegistrator;

import java.util.ArrayList;
import java.util.List;

public class Upgrades {

	/** Runs the steps and returns "from -> to: step class" for each one. */
	public static List<String> run(UpgradeStepRegistrator registrator, Store store) throws Exception {
		List<Object[]> registrations = new ArrayList<>();
		List<String> ran = new ArrayList<>();

		registrator.register((from, to, steps) -> registrations.add(new Object[] {from, to, steps}));

		for (int i = 0; i < registrations.size(); i++) {
			for (Object[] registration : registrations) {
				if (registration[0].equals(store.schemaVersion)) {
					for (UpgradeStep step : (UpgradeStep[])registration[2]) {
						// Steps get a null context here, unlike the portal, which passes one.
						step.upgrade(null);
						ran.add(registration[0] + " -> " + registration[1] + ": " + step.getClass().getSimpleName());
					}

					store.schemaVersion = (String)registration[1];

					break;
				}
			}
		}

		return ran;
	}

	private Upgrades() {
	}

}
