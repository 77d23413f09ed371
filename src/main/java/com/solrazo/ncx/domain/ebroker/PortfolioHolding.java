/*
 * Data record for one position, with identifiers, sector and exchange, quantity, cost basis,
 * market value, gain and a value date. Portfolio's JSON parser fills it field by field and may
 * overwrite mdsSecurityObjectId with a cached security's id; there is no logic beyond getters and
 * setters.
 */
package com.solrazo.ncx.domain.ebroker;

import com.solrazo.ncx.domain.MTraderDocument;

import java.util.Date;

/**
 * 
 * A single security position held in a portfolio.
 *
 */
public class PortfolioHolding extends MTraderDocument {

	public final static String TAG = PortfolioHolding.class.getSimpleName();
	
	/**
	 * Filled from the reply's "accountId".
	 */
	private Long portfolioId;
	/**
	 * Filled from "secID"; this is separate from mdsSecurityObjectId.
	 */
	private String securityId;
	/**
	 * Holds the reply's "symbol" and is one of the two keys used to match a cached security.
	 */
	private String securityName;
	private String securitySector;
	private String securityExchange;
	/**
	 * Starts as the reply's "securityId" and becomes the matching cached Security's objectId when
	 * one is found.
	 */
	private String mdsSecurityObjectId;
	
	/**
	 * Boxed, but the parser fills these numbers through optDouble, so absent values are NaN rather
	 * than null.
	 */
	private Double quantityHeld;
	/**
	 * Read from the reply's "avgPrice".
	 */
	private Double costBasis;
	private Double marketValue;
	private Double gain;
	private Double percentGain;
	
	/**
	 * Epoch 0 when the reply has no "valueDate".
	 */
	private Date valueDate;

	public Long getPortfolioId() {
		return portfolioId;
	}

	public void setPortfolioId(Long portfolioId) {
		this.portfolioId = portfolioId;
	}

	public String getSecurityId() {
		return securityId;
	}

	public void setSecurityId(String securityId) {
		this.securityId = securityId;
	}

	public String getSecurityName() {
		return securityName;
	}

	public void setSecurityName(String securityName) {
		this.securityName = securityName;
	}

	public String getSecuritySector() {
		return securitySector;
	}

	public void setSecuritySector(String securitySector) {
		this.securitySector = securitySector;
	}

	public String getSecurityExchange() {
		return securityExchange;
	}

	public void setSecurityExchange(String securityExchange) {
		this.securityExchange = securityExchange;
	}

	public String getMdsSecurityObjectId() {
		return mdsSecurityObjectId;
	}

	public void setMdsSecurityObjectId(String mdsSecurityObjectId) {
		this.mdsSecurityObjectId = mdsSecurityObjectId;
	}

	public Double getQuantityHeld() {
		return quantityHeld;
	}

	public void setQuantityHeld(Double quantityHeld) {
		this.quantityHeld = quantityHeld;
	}

	public Double getMarketValue() {
		return marketValue;
	}

	public void setMarketValue(Double marketValue) {
		this.marketValue = marketValue;
	}

	public Double getGain() {
		return gain;
	}

	public void setGain(Double gain) {
		this.gain = gain;
	}

	public Double getPercentGain() {
		return percentGain;
	}

	public void setPercentGain(Double percentGain) {
		this.percentGain = percentGain;
	}

	public Date getValueDate() {
		return valueDate;
	}

	public void setValueDate(Date valueDate) {
		this.valueDate = valueDate;
	}

	public static String getTag() {
		return TAG;
	}

	public Double getCostBasis() {
		return costBasis;
	}

	public void setCostBasis(Double costBasis) {
		this.costBasis = costBasis;
	}
	
}
