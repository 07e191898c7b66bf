/*
 * Static helpers for local files. They read a whole file as UTF-8 text or raw bytes, write whole
 * files, and delete files and directory trees. They also check a file's age against its
 * modification time, move files, split an ad XML payload into numbered files and derive a download
 * file name. Most of them report failure by returning null, false or an empty value and print or
 * swallow the exception; only the two move methods declare IOException.
 */
package bobo.engine;

import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.charset.CharacterCodingException;
import java.util.Date;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class FileEngine {
	public static boolean isExist(String filepath) {
		File myfile = new File(filepath);
		return myfile.exists();
	}

	/**
	 * Returns null only for a null path. A missing file or an I/O error gives "", because data is
	 * set to "" before reading; otherwise the whole content is decoded as UTF-8.
	 */
	public static String read(String filepath) {
		String data = null;

		if (filepath != null && filepath.length() >= 0) {
			data = "";
		} else {
			return data;
		}

		File myfile = new File(filepath);
		FileInputStream stream;

		if (myfile.exists()) {
			try {
				stream = new FileInputStream(myfile);

				ByteArrayOutputStream baos = new ByteArrayOutputStream();

				// buffer.array() is the whole 1024-byte backing array, so only the first count
				// bytes of each read are copied.
				ByteBuffer buffer = ByteBuffer.allocate(1024);
				byte[] word_utf = null;
				FileChannel inFc = stream.getChannel();

				while (true) {
					buffer.clear();
					int count = inFc.read(buffer);
					if (count == -1) {
						stream.close();

						word_utf = baos.toByteArray();
						data = new String(word_utf, "utf-8");
						break;
					}
					buffer.flip();
					word_utf = buffer.array();
					baos.write(word_utf, 0, count);
				}

			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}

		}
		return data;
	}

	/**
	 * Same read loop as read, but returns the raw bytes. It gives null for a null path, a missing
	 * file or an I/O error, and a zero-length array for an empty file.
	 */
	public static byte[] readtobytes(String filepath) {
		byte[] retData = null;
		if (filepath != null && filepath.length() >= 0) {
		} else {
			return retData;
		}

		File myfile = new File(filepath);
		FileInputStream inf;
		if (myfile.exists()) {
			try {
				inf = new FileInputStream(filepath);

				ByteArrayOutputStream baos = new ByteArrayOutputStream();

				ByteBuffer buffer = ByteBuffer.allocate(1024);
				byte[] word_utf = null;
				FileChannel inFc = inf.getChannel();

				while (true) {
					buffer.clear();
					int count = inFc.read(buffer);
					if (count == -1) {
						inf.close();

						word_utf = baos.toByteArray();
						retData = word_utf;
						break;
					}
					buffer.flip();
					word_utf = buffer.array();

					baos.write(word_utf, 0, count);
				}

			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (CharacterCodingException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}

		}

		return retData;
	}

	/**
	 * Writes msg as UTF-8, appending or truncating as append says. A null msg writes nothing.
	 * Failures such as a missing parent directory are silently ignored.
	 */
	public static void write(String filepath, String msg, boolean append) {

		if (msg == null) {
			return;
		}
		File file = new File(filepath);
		FileOutputStream out = null;
		try {

			out = new FileOutputStream(file, append);

			out.write(msg.getBytes("utf-8"));
			out.flush();
			out.close();

		} catch (FileNotFoundException e1) {
		} catch (IOException e1) {
			try { out.close(); } catch (IOException e2) {}
		}
	}

	/**
	 * Always truncates the file and replaces its content with msg. Errors are ignored.
	 */
	public static void writebytes(String filepath, byte[] msg) {

		if (msg == null) {
			return;
		}
		File file = new File(filepath);
		FileOutputStream out = null;
		try {

			out = new FileOutputStream(file);

			out.write(msg);
			out.flush();
			out.close();

		} catch (FileNotFoundException e1) {
		} catch (IOException e1) {
			try { out.close(); } catch (IOException e2) {}
		}
	}

	/**
	 * Deletes only a regular file. It returns false for a null or empty path, a directory or a
	 * missing path.
	 */
	public static boolean delete(String filepath) {
		boolean ret = false;
		if (filepath != null && filepath.length() >= 1) {
			ret = false;
		} else {
			return ret;
		}

		File file = new File(filepath);
		if (file.isFile()) {
			ret = file.delete();
		} else {
			ret = false;
			return ret;
		}

		return ret;
	}

	/**
	 * mkdir creates only the last path level, so a missing parent gives false. A path that already
	 * exists also gives false.
	 */
	public static boolean createFolder(String path) {
		boolean ret = false;
		if (path != null && path.length() >= 1) {
			ret = false;
		} else {
			return ret;
		}

		File file = new File(path);
		if (!file.exists()) {
			ret = file.mkdir();
		} else {
			ret = false;
			return ret;
		}
		return ret;
	}

	/**
	 * The directory is emptied first because File.delete cannot remove a directory that still has
	 * entries.
	 */
	public static void delFolder(String folderPath) {
		try {
			delAllFile(folderPath);
			String filePath = folderPath;
			filePath = filePath.toString();
			java.io.File myFilePath = new java.io.File(filePath);
			myFilePath.delete();
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * Recursively removes everything under path but keeps path itself. It returns true only when
	 * at least one subdirectory was found. Deleting plain files alone leaves it false, and a
	 * missing path or a non-directory gives false.
	 */
	public static boolean delAllFile(String path) {
		boolean flag = false;
		File file = new File(path);
		if (!file.exists()) {
			return flag;
		}
		if (!file.isDirectory()) {
			return flag;
		}
		String[] tempList = file.list();
		File temp = null;
		for (int i = 0; i < tempList.length; i++) {
			if (path.endsWith(File.separator)) {
				temp = new File(path + tempList[i]);
			} else {
				temp = new File(path + File.separator + tempList[i]);
			}
			if (temp.isFile()) {
				temp.delete();
			}
			if (temp.isDirectory()) {
				delAllFile(path + "/" + tempList[i]);
				delFolder(path + "/" + tempList[i]);
				flag = true;
			}
		}
		return flag;
	}

	public static long getlastModified(String path) {
		File file = new File(path);
		return file.lastModified();
	}

	/**
	 * time is in hours. With time 24, a file modified 25 hours ago is out of date, since modified
	 * plus 86,400,000 ms falls before now. A missing file has lastModified 0, so it always counts
	 * as out of date.
	 */
	public static boolean isOutDate(String path, int time) {
		boolean isOut = false;
		long modified = getlastModified(path);

		Date date = new Date();

		if (modified + time * 60 * 60 * 1000 < date.getTime()) {
			isOut = true;
		}
		return isOut;

	}

	/**
	 * Copies the content, then deletes the source; a failed copy throws and keeps the source.
	 * Always returns false.
	 */
	public static boolean moveFile(String old, String newpath)
			throws IOException {
		File fileold = new File(old);
		File filenew = new File(newpath);
		// The target is created if absent. FileOutputStream then truncates it, so any existing
		// content is overwritten.
		if (!filenew.exists()) {
			filenew.createNewFile();
		}

		InputStream in = null;
		OutputStream out = null;
		BufferedInputStream inb = null;
		BufferedOutputStream oub = null;
		try {
			in = new FileInputStream(fileold);
			out = new FileOutputStream(filenew);
			inb = new BufferedInputStream(in);
			oub = new BufferedOutputStream(out);
			byte[] data = new byte[1024];
			int len = in.read(data);
			while (len != -1) {
				oub.write(data, 0, len);
				len = in.read(data);
			}
			oub.flush();
		} catch (Exception e) {
			e.printStackTrace();
			throw e;
		} finally {
			try {
				if (oub != null) oub.close();
				if (inb != null) inb.close();
				if (out != null) out.close();
				in.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		fileold.delete();
		return false;
	}

	/**
	 * Moves by rename alone, with no copy fallback. File.renameTo commonly fails across file
	 * systems.
	 */
	public static void moveFile1(String old, String newpath)
			throws IOException {
		File fileold = new File(old);
		File filenew = new File(newpath);

		// The rename result is logged; a failed rename throws.
		boolean b = fileold.renameTo(filenew);
		Log.i("sucess", String.valueOf(b));
		Log.i("sucess", old);
		Log.i("sucess", newpath);
		if (!b) {
			throw new IOException("rename failed: " + old);
		}
	}

	/**
	 * Splits on "/adlist>" and writes each closed segment to path/1.dat, 2.dat and so on. The
	 * first segment loses its first 6 characters. Text after the last closing tag is dropped. The
	 * logging below runs only with at least three pieces.
	 */
	public static void xmlSegment(byte[] bstr, String path) {

		String str = new String(bstr);
		Log.i("String", str);
		// new String(bstr) above decodes with the platform default charset. For example,
		// "XXXXXX<adlist>a</adlist>tail" splits into "XXXXXX<adlist>a<" and "tail". The loop adds
		// the tag back, drops the six leading characters and writes "<adlist>a</adlist>" to
		// path/1.dat.
		String[] mstr = str.split("/adlist>");
		StringBuilder stmp;
		for (int i = 0; i < mstr.length - 1; i++) {
			stmp = new StringBuilder(mstr[i]);
			stmp.append("/adlist>");
			if (i == 0) {
				stmp.delete(0, 6);
			}
			write(path+File.separator+(i + 1) + ".dat", stmp.toString(), false);
		}
		if (mstr.length < 3) return;

		stmp = new StringBuilder(mstr[1]);
		stmp.append("/adlist>");
		Log.i("String1", stmp.toString());
		stmp = new StringBuilder(mstr[2]);
		stmp.append("/adlist>");
		Log.i("String2", stmp.toString());
	}

	public static String getFileName(String strUrl, String heads) {
		String filename;
		int startPos = strUrl.lastIndexOf('/') + 1;
		int endPos = strUrl.lastIndexOf("?");
		if (endPos > startPos) {
			filename = strUrl.substring(startPos, endPos);
		} else {
			filename = strUrl.substring(startPos);
		}

		if (filename == null || "".equals(filename.trim())) {
			if (heads != null && heads.length() > 0) {
				Pattern p = Pattern.compile(".*filename=(.*)");
				Matcher m = p.matcher(heads);
				if (m.find()) {
					filename = m.group(1);
				}
			} else {
				filename = UUID.randomUUID() + ".apk";
			}

		}
		return filename;
	}

}
