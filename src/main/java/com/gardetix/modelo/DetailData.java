/*
 * Holds a flat set of optional display values for one detail entry: strings, a date, integer
 * counters, paging fields and four flags. Every field is plain storage with no checks or derived
 * values. Boxed Integers let null stand for a number that was never given, while the boolean flags
 * always carry a value. Callers fill an instance through the setters and read chosen fields back
 * through the getters.
 */
package com.gardetix.modelo;

import java.util.Date;

public class DetailData{

	private String subtitle;
	private String title;
	private Integer duration;
	private Integer level;
	private Integer count;
	private boolean paid;
	private String url;
	private Date date;
	private boolean enabled;
	private Integer number;
	private boolean featured;
	private boolean hidden;
	private Integer rank;
	private Integer score;
	private Integer total;
	private Integer page;
	private Integer weight;
	private Integer amount;
	private Integer limit;
	private Integer offset;
	private Integer index;
	
	/**
	 * Starts every Integer, String and Date field at null, starts paid, featured and hidden at
	 * false, and starts enabled at true. Rank, score and total are not assigned here, but they
	 * keep the Java default of null. A fresh instance therefore reads null for every numeric
	 * value, so callers that unbox a getter result must first check for null.
	 */
	public DetailData(){
		this.duration = null;
		this.paid = false;
		this.title = null;
		this.subtitle = null;
		this.level = null;
		this.count = null;
		this.url = null;
		this.featured = false;
		this.hidden = false;
		this.date = null;
		this.number = null;
		this.page = null;
		this.weight = null;
		this.amount = null;
		this.limit = null;
		this.offset = null;
		this.index = null;
		this.enabled = true;
	}
	
	public void setSubtitle(String subtitle){
		this.subtitle = subtitle;
	}
	
	public void setTitle(String title){
		this.title = title;
	}
	
	public void setUrl(String url){
		this.url = url;
	}
	
	public void setHidden(boolean hidden){
		this.hidden = hidden;
	}
	
	public void setDate(Date date){
		this.date = date;
	}
	
	public void setNumber(Integer number){
		this.number = number;
	}
	
	public void setRank(Integer rank){
		this.rank = rank;
	}
	
	public void setScore(Integer score){
		this.score = score;
	}
	
	public void setTotal(Integer total){
		this.total = total;
	}
	
	public void setCount(Integer count){
		this.count = count;
	}
	
	public Integer getLevel(){
		return this.level;
	}
	
	public Integer getDuration(){
		return this.duration;
	}
	
	public String getSubtitle(){
		return this.subtitle;
	}
	
	public String getTitle(){
		return this.title;
	}
	
	public String getUrl(){
		return this.url;
	}
	
	public Date getDate(){
		return this.date;
	}
	
	public Integer getNumber(){
		return this.number;
	}
	
	public Integer getRank(){
		return this.rank;
	}
	
	public Integer getScore(){
		return this.score;
	}
	
	public Integer getTotal(){
		return this.total;
	}
	
	public Integer getCount(){
		return this.count;
	}
	
	public boolean isPaid(){
		return this.paid;
	}
	
	public boolean isEnabled(){
		return this.enabled;
	}
	
	public boolean isFeatured(){
		return this.featured;
	}
	
	public boolean isHidden(){
		return this.hidden;
	}
	
	public void setLevel(Integer level) {
		this.level = level;
	}

	public void setDuration(Integer duration) {
		this.duration = duration;
	}

	public void setPaid(boolean paid) {
		this.paid = paid;
	}

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	public void setFeatured(boolean featured) {
		this.featured = featured;
	}

	public void setPage(Integer page) {
		this.page = page;
	}

	public void setWeight(Integer weight) {
		this.weight = weight;
	}

	public void setAmount(Integer amount) {
		this.amount = amount;
	}

	public void setLimit(Integer limit) {
		this.limit = limit;
	}

	public void setOffset(Integer offset) {
		this.offset = offset;
	}

	public void setIndex(Integer index) {
		this.index = index;
	}
	
}
