/*
 * Declares a string-keyed disk cache that stores input streams and returns entries as streams or
 * File objects, with per-key invalidation and full clearing.
 */
package bobo.engine;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

public interface DiskCache {

		
		void cleanup();
		
		
		void store(String key, InputStream is);


		boolean exists(String key);
		

		InputStream getInputStream(String key) throws IOException;
		
		/**
		 * Retrieve a file object.
		 */
		File getFile(String key);
		

		void invalidate(String key);
		

		void clear();
		


		
		
}
