/*
 * Stand-in for the active area module's ActiveAreaLocalService and ActiveAreaImageLocalService:
 * dynamic queries over the Store's active area and image rows.
 */
package ru.briledex.stub.activearea;

import ru.briledex.stub.Services;
import ru.briledex.stub.Store;
import ru.briledex.widget.active.area.image.model.ActiveArea;
import ru.briledex.widget.active.area.image.model.ActiveAreaImage;

public class ActiveAreaServices {

	public ActiveAreaServices(Store store) {
		this.store = store;
	}

	public Object areas() {
		return new Services.Base(store, ActiveArea.class);
	}

	public Object images() {
		return new Services.Base(store, ActiveAreaImage.class);
	}

	private final Store store;

}
