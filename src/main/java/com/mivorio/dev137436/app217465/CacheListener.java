/*
 * Callback that receives a url and the cache state it changed to.
 */
package com.mivorio.dev137436.app217465;

import com.mivorio.dev137436.app217465.CacheItem.CacheState;

public interface CacheListener {
	void onStatusChanged(String uri, CacheState state);
}
