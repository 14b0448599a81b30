/*
 * Carries login parameters: either user credentials or a merchant id with POS number, plus one or
 * more server URLs and a LoadBalancingAlgorithm for them. Five constructors cover the common
 * combinations and setters fill in the rest, including terminal details, cashier, theme and two
 * flags. The two constructors that take a URL base and path concatenate them into a single-entry
 * list and default the algorithm to FIRST_ALIVE. toString produces a multi-line dump in which the
 * password is masked.
 */
package com.sylavex.common.client.model;

public class LoginRequest implements SylavexRequest {
	
	private String username;
	private String password;
	private String token;
	private String merchantId;
	private String[] nepwebUrlList;
	private LoadBalancingAlgorithm loadBalancingAlgorithm;
	private String supplierName;
	private String terminalIp;
	private ConnectedTerminal connectedTerminal;
	/**
	 * Public and defaulting to false; toString always prints it, unlike updateActivated.
	 */
	public boolean silentMode;
	/**
	 * Stays 0 unless set by the merchant and POS number constructor or setPosNumber; toString
	 * never prints it.
	 */
	private int posNumber = 0;
	/**
	 * Boxed so that null means never set; only setTerminalType assigns it, and toString skips it
	 * while null.
	 */
	private Integer terminalType;
	/**
	 * Defaults to true, so it stays on unless setUpdateActivated(false) is called.
	 */
	public boolean updateActivated = true;
	private String cashierID;
	private String appTheme;
	
	/**
	 * Merchant-based variant taking a ready URL list; username, password, token and
	 * connectedTerminal stay null.
	 */
	public LoginRequest(String merchantId, String[] nepwebUrlList, LoadBalancingAlgorithm loadBalancingAlgorithm, String terminalIp) {
		super();
		this.merchantId = merchantId;
		this.nepwebUrlList = nepwebUrlList;
		this.loadBalancingAlgorithm = loadBalancingAlgorithm;
		this.terminalIp = terminalIp;
	}	
	
	/**
	 * Credential variant identifying the terminal by IP address only; connectedTerminal stays
	 * null.
	 */
	public LoginRequest(String username, String password, String token, String[] nepwebUrlList, LoadBalancingAlgorithm loadBalancingAlgorithm, String terminalIp, String supplierName) {
		super();
		this.username = username;
		this.password = password;
		this.token = token;
		this.nepwebUrlList = nepwebUrlList;
		this.loadBalancingAlgorithm = loadBalancingAlgorithm;
		this.terminalIp = terminalIp;
		this.supplierName = supplierName;
	}
	
	/**
	 * Same as the previous constructor but identifies the terminal by a ConnectedTerminal instead
	 * of an IP, leaving terminalIp null.
	 */
	public LoginRequest(String username, String password, String token, String[] nepwebUrlList, LoadBalancingAlgorithm loadBalancingAlgorithm, ConnectedTerminal connectedTerminal, String supplierName) {
		super();
		this.username = username;
		this.password = password;
		this.token = token;
		this.nepwebUrlList = nepwebUrlList;
		this.loadBalancingAlgorithm = loadBalancingAlgorithm;
		this.connectedTerminal = connectedTerminal;
		this.supplierName = supplierName;
	}
	
	/**
	 * Builds the URL by plain concatenation with no separator, e.g. base "host:8080" and path
	 * "/login" give "host:8080/login"; a null part becomes the text null. merchantId and
	 * terminalIp stay null.
	 */
	public LoginRequest(String username, String password, String token, String nepwebUrlBase, String nepwebUrlPath, String supplierName) {
		super();
		this.username = username;
		this.password = password;
		this.token = token;
		this.nepwebUrlList = new String[1];
		nepwebUrlList[0] = nepwebUrlBase+nepwebUrlPath;
		this.loadBalancingAlgorithm = LoadBalancingAlgorithm.FIRST_ALIVE;
		this.supplierName = supplierName;
	}
	
	/**
	 * Merchant and POS number variant; assigns through the setters, then builds the single URL the
	 * same way as the credential variant above, with FIRST_ALIVE.
	 */
	public LoginRequest(String merchantId, int posNumber, String nepwebUrlBase, String nepwebUrlPath, String supplierName) {
		super();
		this.setMerchantId(merchantId);
		this.setPosNumber(posNumber);
		this.nepwebUrlList = new String[1];
		nepwebUrlList[0] = nepwebUrlBase+nepwebUrlPath;
		this.loadBalancingAlgorithm = LoadBalancingAlgorithm.FIRST_ALIVE;
		this.supplierName = supplierName;
	}
	
	public String getUsername() {
		return username;
	}
	public void setUsername(String username) {
		this.username = username;
	}
	public String getPassword() {
		return password;
	}
	public void setPassword(String password) {
		this.password = password;
	}
	public String getToken() {
		return token;
	}
	public void setToken(String token) {
		this.token = token;
	}
	public String getMerchantId() {
		return merchantId;
	}
	public void setMerchantId(String merchantId) {
		this.merchantId = merchantId;
	}
	/**
	 * Returns the stored array itself, so changes to its elements affect this request.
	 */
	public String[] getNepwebUrlList() {
		return nepwebUrlList;
	}
	public void setNepwebUrlList(String[] nepwebUrlList) {
		this.nepwebUrlList = nepwebUrlList;
	}
	public LoadBalancingAlgorithm getLoadBalancingAlgorithm() {
		return loadBalancingAlgorithm;
	}
	public void setLoadBalancingAlgorithm(LoadBalancingAlgorithm loadBalancingAlgorithm) {
		this.loadBalancingAlgorithm = loadBalancingAlgorithm;
	}
	public String getSupplierName() {
		return supplierName;
	}
	public void setSupplierName(String supplierName) {
		this.supplierName = supplierName;
	}
	public String getTerminalIp() {
		return terminalIp;
	}
	public void setTerminalIp(String terminalIp) {
		this.terminalIp = terminalIp;
	}

	public int getPosNumber() {
		return posNumber;
	}

	public void setPosNumber(int posNumber) {
		this.posNumber = posNumber;
	}

	public ConnectedTerminal getConnectedTerminal() {
		return connectedTerminal;
	}

	public void setConnectedTerminal(ConnectedTerminal connectedTerminal) {
		this.connectedTerminal = connectedTerminal;
	}
	
	public final boolean isSilentMode() {
		return silentMode;
	}

	public void setSilentMode(boolean silentMode) {
		this.silentMode = silentMode;
	}
	
	public final boolean isUpdateActivated() {
		return updateActivated;
	}

	public void setUpdateActivated(boolean updateActivated) {
		this.updateActivated = updateActivated;
	}

	public String getCashierID() {
		return cashierID;
	}

	public void setCashierID(String cashierID) {
		this.cashierID = cashierID;
	}
	
	/**
	 * @param terminalType the terminalType to set
	 */
	public void setTerminalType(int terminalType) {
		// Boxes the primitive so the field becomes non-null; no method here sets it back to null.
		this.terminalType = Integer.valueOf(terminalType);
	}

	/**
	 * @return the terminalType 
	 */
	public Integer getTerminalType() {
		return terminalType;
	}		
	
	/**
	 * @return the terminal app theme
	 */
	public String getAppTheme() {
		return appTheme;
	}
	
	/**
	 * Sets the terminal app theme.
	 * @param appTheme the appTheme to set
	 */
	public void setAppTheme(String appTheme) {
		this.appTheme = appTheme;
	}

	/**
	 * Prints the header, then one line per non-null field; the password appears only as XXXXX,
	 * each URL gets its own nepwebUrl line, and the nested ConnectedTerminal contributes its own
	 * tab-indented lines. silentMode is always printed; posNumber and updateActivated never are.
	 */
	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append("LoginRequest:");sb.append('\n');
		if (username != null) {
			sb.append("username:");sb.append(username);sb.append('\n');
		}
		if (password != null) {
			sb.append("password:");sb.append("XXXXX");sb.append('\n');
		}
		if (token != null) {
			sb.append("token:");sb.append(token);sb.append('\n');
		}
		if (merchantId != null) {
			sb.append("merchantId:");sb.append(merchantId);sb.append('\n');
		}
		if (supplierName != null) {
			sb.append("supplierName:");sb.append(supplierName);sb.append('\n');
		}
		if (terminalIp != null) {
			sb.append("terminalIp:");sb.append(terminalIp);sb.append('\n');
		}
		if (loadBalancingAlgorithm != null) {
			sb.append("loadBalancingAlgorithm:");sb.append(loadBalancingAlgorithm);sb.append('\n');
		}
		if (connectedTerminal != null) {
			sb.append("connectedTerminal:");sb.append(connectedTerminal);sb.append('\n');
		}
		if (nepwebUrlList != null) {
			for(String nepwebUrl:nepwebUrlList) {
				sb.append("nepwebUrl:");sb.append(nepwebUrl);sb.append('\n');
			}			
		}		
		sb.append("silentMode:");sb.append(silentMode);sb.append('\n');
		if (cashierID != null) {
			sb.append("cashierID:");sb.append(cashierID);sb.append('\n');
		}
		if (terminalType != null) {
			sb.append("terminalType:");sb.append(terminalType.toString());sb.append('\n');
		}

		if (appTheme != null) {
			sb.append("appTheme:");sb.append(appTheme);sb.append('\n');
		}
		return sb.toString();
	}
	
}
