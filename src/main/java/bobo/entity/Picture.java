/*
 * Pairs an image URL with an optional Bitmap; the empty constructor leaves both null.
 */
package bobo.entity;

import android.graphics.Bitmap;

public class Picture{
    public String picUrl;
    public Bitmap drawable;
    
    public Picture(String picUrl,Bitmap drawable){
        this.picUrl =picUrl ;
        this.drawable =drawable ;
    }

	public Picture() {
	}

}
