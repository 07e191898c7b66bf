/*
 * Stores files named by a key in a directory under the app files folder, which is created and
 * pruned on construction. store copies a stream to the key's file, exists and getInputStream look
 * it up, and invalidate or clear delete entries. Keys are used as file names unchanged, so a key
 * must be a valid file name.
 */
package bobo.engine;

import android.content.Context;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class NullDiskCache implements DiskCache {
	private File mFilesCache;
    private static final String TAG = "NullDiskCache";
	public NullDiskCache(Context context,String dirPre,String dirSubName)
	{
	    File base = new File(context.getFilesDir().getAbsolutePath(), dirPre);
	    File storageDirectory = new File(base, dirSubName);
	    Log.i(TAG,storageDirectory.getAbsolutePath());
	    createDirectory(storageDirectory);
	    mFilesCache=storageDirectory;
	    
	    cleanupSimple();
	}
	@Override
	public boolean exists(String hash) {
		return getFile(hash).exists();
	}
	@Override
	public File getFile(String hash) {
		return new File(this.mFilesCache.toString() + File.separator + hash);
	}
	@Override
	public InputStream getInputStream(String hash) throws IOException {
		// Returns null rather than throwing when the entry is absent.
		return exists(hash) ? new FileInputStream(getFile(hash)) : null;
	}
	/**
	 * Does nothing; pruning happens only through cleanupSimple, which the constructor calls.
	 */
	@Override
	public void cleanup() {
		
	}
	@Override
	public void store(String key, InputStream is) {
		InputStream bufferedIn = new BufferedInputStream(is);
		OutputStream os = null;
		try {
		  os = new BufferedOutputStream(new FileOutputStream(
			      getFile(key)));

			  // Copies in 2048-byte chunks; read returns -1 at end of stream, which ends the loop.
			  byte[] b = new byte[2048];
			  int byteRead;
			  while ((byteRead = bufferedIn.read(b)) > 0) {
			    os.write(b, 0, byteRead);
			  }

			  os.close();

			  Log.d(TAG, "store complete: " + key);
			} catch (IOException e) {
			  Log.d(TAG, "store failed to store: " + key, e);
			  // The partial file is deleted so that exists and getInputStream never report a
			  // truncated entry.
			  try { if (os != null) os.close(); } catch (IOException e1) {}
			  getFile(key).delete();
			}
		
	}
	@Override
	public void invalidate(String key) {
		getFile(key).delete();

	}
	public void cleanupSimple()
	{
		String[] lists=mFilesCache.list();
        if(null!=lists){
        	Log.d(TAG, "Found disk cache length to be: " + lists.length);
			  // With more than 100 files, deletes fifty from the end of the listing order; for
			  // example, 120 files leaves 70.
			  if (lists.length > 100) {
				  Log.d(TAG, "Disk cache found to : " + lists);
				  for(int i=lists.length-1;i>lists.length-1-50;i--)
	      		  {
	      			  File fl=new File(mFilesCache,lists[i]);
	      			  Log.d(TAG, "  deleting: " + fl.getName());
	      				  fl.delete();
	      		  }
        	}
        }		
	}
	@Override
	public void clear() {
		String[] lists=mFilesCache.list();
        if(null!=lists){
        	
        	for(int i=0;i<lists.length;i++)
      		  {
      			  File fl=new File(mFilesCache,lists[i]);
      			  
      			  fl.delete();
      		  }
        	}
		
	}
	private static final void createDirectory(File storageDirectory) {
		if (!storageDirectory.exists()) {
			storageDirectory.mkdirs();
		}
	}

}
