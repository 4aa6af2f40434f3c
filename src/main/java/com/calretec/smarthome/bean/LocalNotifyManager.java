/*
 * Keeps one process-wide list of LocalNotify entries mirrored to the private file ln.dat. The
 * first getInstance call with a non-null Context builds the instance, and its constructor loads
 * that file. addNotify and clearUnRead change the list and then rewrite the whole file through
 * saveLocalNotify. Loading turns the file's bytes back into a Parcel holding one Parcelable array.
 */
package com.calretec.smarthome.bean;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import com.calretec.smarthome.utils.NotifyResult;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

@SuppressLint("Recycle")
public class LocalNotifyManager {
	
	private static LocalNotifyManager instance = null;
	private Context mCtx = null;
	ArrayList<LocalNotify> notifies;
	
	private LocalNotifyManager(Context ctx) {
		mCtx = ctx;
		notifies = new ArrayList<LocalNotify>();
		
		readLocalNotify();
	}
	
	public static LocalNotifyManager getInstance(Context ctx) {
		// A null Context before the first creation returns null; once the instance exists, later
		// Contexts are ignored.
		if(instance == null && ctx != null) {
			instance = new LocalNotifyManager(ctx);
		}
		
		return instance;
	}
	
	public void addNotify(NotifyResult r) {
		if(r != null) {
			LocalNotify l = new LocalNotify(r);
			notifies.add(l);
			saveLocalNotify();
		}
	}
	
	public ArrayList<LocalNotify> getNotifies() {
		// The returned list is new, so adding to it or removing from it leaves the stored list
		// alone; the LocalNotify objects are shared, though, and marking them read is only written
		// to the file on the next save.
		ArrayList<LocalNotify> ret = new ArrayList<LocalNotify>();
		ret.addAll(notifies);		
		
		return ret;
	}
	
	public void clearUnRead() {
		for(int i = 0; i < notifies.size(); ++i) {
			notifies.get(i).setRead();
		}
		saveLocalNotify();
	}
	
	/*
	 *  读取本地保存的Notify 信息
	 */
	void readLocalNotify(){
		FileInputStream inStream = null;
		try {
			// A missing file raises FileNotFoundException, which is printed and leaves the list
			// empty.
			inStream = mCtx.openFileInput("ln.dat");
			Parcel dest = null;
			try {
				dest = getParcelForFile(inStream);
				
			} catch (IOException e) {
				e.printStackTrace();
			}
			
			if(dest != null) {
				 // Each element is rebuilt by LocalNotify.CREATOR, which is found through this
				 // class loader.
				 Parcelable[] array = dest.readParcelableArray(LocalNotify.class.getClassLoader());
				 for(int i = 0; i < array.length; ++i) {
					 notifies.add( (LocalNotify)array[i]);
				 }
			}
			
		} catch (FileNotFoundException e1) {
			e1.printStackTrace();
		} finally {
			if(inStream != null) {
				try {
					inStream.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		
	}
	
	public int getUnreadCount() {
		int ncount = 0;
		for(int i = 0; i < notifies.size(); ++i) {
			if(!notifies.get(i).isRead()) {
				++ncount;
			}
		}
		
		return ncount;
	}
	
	/*
	 *  保存Notyfy 信息到本地
	 */
	void saveLocalNotify() {	
		FileOutputStream outStream = null;
		try {
			
			// MODE_PRIVATE replaces the file's earlier contents, so every save writes the full
			// list, not just the new entries.
			outStream = mCtx.openFileOutput("ln.dat", Context.MODE_PRIVATE);
			
			Parcel dest = Parcel.obtain();
			try {
				Parcelable[] value = new Parcelable[notifies.size()];
				for(int i = 0; i < value.length; ++i) {
					if(i < notifies.size()) {
						value[i] = notifies.get(i);
					}
					
				}
				dest.writeParcelableArray(value, 0);
				byte[] pValue = dest.marshall();
				if(pValue != null && pValue.length > 0) {
					outStream.write(pValue);
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
			
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} finally {
			if(outStream != null) {
				try {
					outStream.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}
	
	/**
     * Retrieve the corresponding Parcel object for the given data file.
     * FileInputStream fis must exist and data in fis should be marshalled
     * by Parcel object.
     */
    private Parcel getParcelForFile(FileInputStream fis) throws IOException {
        byte[] data = readFully(fis);
        Parcel p = Parcel.obtain();
        // Rewinds after unmarshall so that readParcelableArray starts from the first byte.
        p.unmarshall(data, 0, data.length);
        p.setDataPosition(0);
        fis.close();
        return p;
    }

    /**
     * Read all data from FileInputStream fis and return the data.
     */
    byte[] readFully(FileInputStream fis) throws IOException {
        int pos = 0;
        // The first buffer is sized from available(); when more bytes become available than there
        // is room left, it grows to pos plus avail and keeps what was already read. Example: avail
        // 100 and a read of 100 set pos to 100, then avail 40 grows the buffer to 140.
        int avail = fis.available();
        byte[] data = new byte[avail];
        while (true) {
            int amt = fis.read(data, pos, data.length-pos);
            // Stops on 0 or -1; once the buffer is full the requested length is 0, so read returns
            // 0 and the loop ends.
            if (amt <= 0) {
                return data;
            }
            pos += amt;
            avail = fis.available();
            if (avail > data.length-pos) {
                byte[] newData = new byte[pos+avail];
                System.arraycopy(data, 0, newData, 0, pos);
                data = newData;
            }
        }
    }
}
