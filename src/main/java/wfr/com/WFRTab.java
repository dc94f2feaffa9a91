/*
 * Holds one form tab's components, with its name and sort position taken from a label whose first
 * two characters are the order and whose text starts at the fourth character. A null, empty or
 * unparsable label gets the localized insert label and order 0, and tabs sort by order.
 */
package wfr.com;

import java.util.ArrayList;
import java.util.List;

import unnamed.a;

import wfr.exceptions.ExceptionMessage;
import wfr.util.Resources;

public class WFRTab implements Comparable<WFRTab>{
	private String name;
	private List<WFRComponent> components;
	private boolean searchTab = false;
	private Integer order;
	public boolean isSearchTab() {
		return searchTab;
	}
	public List<WFRComponent> getComponents(){return components;}
	public String getName(){return name;}
	public Integer getOrder(){
		return order;
	}
	public WFRTab(String name, Resources bundle, boolean searchTab){
		this.searchTab = searchTab;
		try{
			if (name == null || name.length() ==0){
				this.name = bundle.getString(ExceptionMessage.LABEL_INSERT);
				order = 0;
			}else{
				// For "02-General", the name is "General" and the order is 2; a label shorter than
				// three characters throws and falls into the catch.
				this.name = name.substring(3, name.length()).trim();
				this.order = new Integer(name.substring(0, 2));
			}
		}catch (Exception e){
			this.name = bundle.getString(ExceptionMessage.LABEL_INSERT);
			order = 0;
		}
		components = new ArrayList<WFRComponent>();
		this.name = this.name.replaceAll(a.a(""), "");
	}
	public void addComponent (WFRComponent comp){
		components.add(comp);
	}

	public WFRTab(String name, Resources bundle){
		this (name, bundle, false);
	}
	@Override
	public int compareTo(WFRTab parm) {
		// order is never null because every constructor path sets it, and tabs with equal orders
		// compare as 0.
		return this.order.compareTo(parm.getOrder());
	}
}
