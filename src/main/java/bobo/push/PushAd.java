/*
 * Groups one parsed push response: a priority, a percent chance, optional timing limits and the
 * ordered candidate ads.
 */
package bobo.push;

import java.util.ArrayList;

public class PushAd {
	private int prority;
	private int probability;
	private Frequency frequency;
	/**
	 * Order matters, because selection walks this list forward from the ad after the last one
	 * shown.
	 */
	public ArrayList<Adver> adList = new ArrayList<Adver>();
	public void setPrority(int pro){
		this.prority = pro;
	}
	public int getPrority(){
		return this.prority;
	}
	public void setProbability(int pro){
		this.probability = pro;
	}
	public int getProbability(){
		return this.probability;
	}
	public void setFrequency(Frequency fre){
		this.frequency = fre;
	}
	public Frequency getFrequency(){
		return this.frequency;
	}
}
