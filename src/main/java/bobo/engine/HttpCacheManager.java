/*
 * Keeps a disk cache of HTTP response bytes in the httpcache folder under the app's files
 * directory. A serialized list of HttpCache entries in index.dat maps each URL to the MD5 of its
 * bytes, which names its data file, plus a creation time and a lifetime in minutes. Each operation
 * reads the whole index, and those that change it edit the list in memory and write the whole list
 * back; the store methods do this before writing the data file. getCache and removeOutdateFile
 * drop entries whose lifetime has passed and delete their files.
 */
package bobo.engine;

import android.content.Context;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.StreamCorruptedException;
import java.util.ArrayList;

public class HttpCacheManager
{
	public final static String CACHEFOLDER = "httpcache";
	/**
	 * Begins with a slash, so it is appended to the folder path without a separator, giving
	 * <filesDir>/httpcache/index.dat.
	 */
	private final static String CACHEINDEX = "/index.dat";
	
	public static final int CACHE_CITY = 2880; 
	
	/**
	 * Builds a new entry for httpurl with outtime in minutes, replaces any entries for that URL,
	 * rewrites the index, then writes data to the file named by the URL's MD5. A null or empty
	 * URL, a non-positive outtime or empty data stores nothing.
	 */
	public static void storeHttpCache(Context context, String httpurl, long outtime, byte[] data)
	{
		
		if(httpurl==null||httpurl.length()<1||outtime<=0||data==null||data.length<1)
			return;
		
		HttpCache cache = new HttpCache();
		cache.HttpUrl = httpurl;
		cache.MD5Code = MD5.toMd5(httpurl.getBytes());
		cache.created = System.currentTimeMillis();
		cache.outTime = outtime;
		
		// A missing or unreadable index comes back as null and is treated as an empty cache.
		ArrayList<HttpCache> codelist = getCacheIndex(context);
		if(codelist==null)
			codelist = new ArrayList<HttpCache>();
		
		// Walks backward so a removal cannot shift an unvisited entry into the slot just checked;
		// every entry for this URL goes, leaving exactly one after the add.
		for(int m=codelist.size()-1;m>=0;m--)
			if(httpurl.equals(codelist.get(m).HttpUrl))
				codelist.remove(m);
		codelist.add(cache);
		
		//更新索引文件
		restoreIndexFile(context, codelist);
		
		//只需把缓存文件存在target下即可
		String cacheFilepath = context.getFilesDir() + java.io.File.separator + CACHEFOLDER + java.io.File.separator + cache.MD5Code;
		FileEngine.writebytes(cacheFilepath, data);
	}
	
	
	/**
	 * Stores a caller-built entry, keeping its MD5Code and outTime but resetting created to now,
	 * so its lifetime restarts on each store.
	 */
	public static void storeHttpCache(Context context, HttpCache cache, byte[] data)
	{
		if(cache==null||cache.HttpUrl==null||cache.HttpUrl.length()<1||cache.MD5Code==null||cache.MD5Code.length()<1)
			return;
		
		ArrayList<HttpCache> codelist = getCacheIndex(context);
		if(codelist==null)
			codelist = new ArrayList<HttpCache>();
		
		//通过索引信息判断是否有该数据，有的话，更新之。没有的话新建添加
		for(int m=0;m<codelist.size();m++)
		{
			HttpCache temcache = codelist.get(m);
			if(temcache.HttpUrl.equals(cache.HttpUrl))
			{
				codelist.remove(m);
				break;
			}
		}
		
		cache.created = System.currentTimeMillis();
		codelist.add(cache);
		
		//更新索引文件
		restoreIndexFile(context, codelist);
		
		//只需把缓存文件存在target下即可
		String cacheFilepath = context.getFilesDir() + java.io.File.separator + CACHEFOLDER + java.io.File.separator + cache.MD5Code;
		FileEngine.writebytes(cacheFilepath, data);
	}
	
	
	/**
	 * 读取未过期的缓存数据,已过期的缓存会被删除
	 * @param context
	 * @param httpurl
	 * @return
	 */
	public static byte[] getCache(Context context, String httpurl)
	{
		if(httpurl==null||httpurl.length()<1)
			return null;
		
		//获取索引文件
		ArrayList<HttpCache> codelist = getCacheIndex(context);
		if(codelist==null||codelist.size()<1)
			return null;
		
		//查找该URL对应的索引
		int index = -1;
		for(int m=0;m<codelist.size();m++)
		{
			HttpCache temcache = codelist.get(m);
			if(httpurl.equals(temcache.HttpUrl))
			{
				index = m;
				break;
			}
		}
		
		//如果不存在索引，说明没有缓存
		if(index<0)
			return null;
		
		HttpCache cache = codelist.get(index);
		
		// outTime is in minutes: created at 1,000,000 ms with outTime 5 expires once the clock
		// passes 1,000,000 + 5*60*1000 = 1,300,000 ms. An expired entry leaves the index and its
		// file is deleted, so later calls find no cache at all.
		if(System.currentTimeMillis()>cache.created+cache.outTime*60*1000)
		{
			codelist.remove(index);
			
			//更新索引文件
			restoreIndexFile(context, codelist);
			
			String cacheFilepath = context.getFilesDir() + java.io.File.separator + CACHEFOLDER + java.io.File.separator + cache.MD5Code;
			FileEngine.delete(cacheFilepath);
			return null;
		}
		
		String cacheFilepath = context.getFilesDir() + java.io.File.separator + CACHEFOLDER + java.io.File.separator + cache.MD5Code;
		// Returns whatever FileEngine.readtobytes gives for the path.
		return FileEngine.readtobytes(cacheFilepath);
	}
	
	
	/**
	 * 清除过期的文件
	 * @param context
	 */
	public static void removeOutdateFile(Context context)
	{
		//获取索引文件
		ArrayList<HttpCache> codelist = getCacheIndex(context);
		if(codelist==null||codelist.size()<1)
			return;
		
		//通过索引判断该缓存是否过期
		for(int index=0;index>=0&&index<codelist.size();)
		{
			HttpCache cache = codelist.get(index);
			
			if(System.currentTimeMillis()>cache.created+cache.outTime*60*1000)
			{
				String cacheFilepath = context.getFilesDir() + java.io.File.separator + CACHEFOLDER + java.io.File.separator + cache.MD5Code;
				codelist.remove(index);
				FileEngine.delete(cacheFilepath);
				continue;
			}

			index++;
		}
		// The index is written once, after all expired entries are gone, even when none were
		// removed.
		restoreIndexFile(context, codelist);
	}
	
	
	/**
	 * Overwrites index.dat with the whole list by Java serialization; any I/O failure is printed
	 * and swallowed, so callers go on to write or delete data files regardless.
	 */
	private static void restoreIndexFile(Context context, ArrayList<HttpCache> codelist)
	{		
		String indexfilepath = context.getFilesDir() + java.io.File.separator + CACHEFOLDER+CACHEINDEX;
		//持久化索引文件
		java.io.FileOutputStream out = null;
		java.io.ObjectOutputStream s; 
		try {
			out = new java.io.FileOutputStream(indexfilepath); 
			s = new java.io.ObjectOutputStream(out); 
			s.writeObject(codelist); 
			s.close(); 
		} catch (FileNotFoundException e1) {
			e1.printStackTrace();
		} catch (StreamCorruptedException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			// Closes the file stream on every path, including when the ObjectOutputStream could
			// not be created.
			if(out!=null) try { out.close(); } catch (IOException e) {}
		}
	}
	
	
	/**
	 * 获取
	 * @param context
	 * @return
	 */
	@SuppressWarnings("unchecked")
	private static ArrayList<HttpCache> getCacheIndex(Context context)
	{
		// Reads back the list written by restoreIndexFile; returns null when index.dat is absent
		// or any read or class lookup fails, and every caller treats null as an empty cache.
		String indexfilepath = context.getFilesDir() + java.io.File.separator + CACHEFOLDER + CACHEINDEX;
		
		if(!FileEngine.isExist(indexfilepath))
			return null;
		
		ArrayList<HttpCache> codelist = null;
		java.io.ObjectInputStream s ;
		java.io.FileInputStream in = null;
		try {
			in = new java.io.FileInputStream(indexfilepath);
			s = new java.io.ObjectInputStream(in); 
			codelist = (ArrayList<HttpCache>)s.readObject(); 
			s.close();
		} catch (FileNotFoundException e1) {
			e1.printStackTrace();
		} catch (StreamCorruptedException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		} finally {
			if(in!=null) try { in.close(); } catch (IOException e) {}
		}
		return codelist;
	}
	
	
	/**
	 * Returns the stored entry for httpurl with no expiry check, or null if there is none. The
	 * object comes from a fresh read of the index, so editing it changes nothing on disk unless it
	 * is passed back to storeHttpCache(Context, HttpCache, byte[]).
	 */
	public static HttpCache getHttpCacheIndex(Context context, String httpurl)
	{
		if(httpurl==null||httpurl.length()<1)
			return null;
		
		HttpCache retCache = null;
		
		//获取索引文件
		ArrayList<HttpCache> codelist = getCacheIndex(context);
		if(codelist==null||codelist.size()<1)
			return null;
		
		//比对该URL，找到已缓存的HttpCache
		HttpCache tempCache;
		for(int m=0;m<codelist.size();m++)
		{
			tempCache = codelist.get(m);
			if(tempCache.HttpUrl.equals(httpurl))
			{
				retCache = tempCache;
				break;
			}
		}
		return retCache;
	}
	
}
