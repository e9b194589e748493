// Stand-in for the host platform: a step run after a data import, only what the plug-ins call.
package com.meltavan.importer.abstracts;

import java.util.List;

public interface DataPostProcessable {

	/** Runs after the import with the keys of the imported rows. */
	void afterFinish(List<String> keys);
}
