/*
 * Associates an ad position number with its list of TAd entries.
 */
package bobo.entity;

import java.util.List;

/**
 * 
 * 
 * 每一个广告位的广告列表
 * 
 */
public class TAdList {
	
	int adPos;  //广告位
	/**
	 * This field is package-private, so code outside the package must use the accessors.
	 */
	List<TAd> Ads;
	
	
	public int getAdPos() {
		return adPos;
	}
	public void setAdPos(int adPos) {
		this.adPos = adPos;
	}
	public List<TAd> getAds() {
		return Ads;
	}
	public void setAds(List<TAd> iAd) {
		this.Ads = iAd;
	}
	
}
