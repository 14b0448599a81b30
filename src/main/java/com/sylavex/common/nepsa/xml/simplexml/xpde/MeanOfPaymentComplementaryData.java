package com.sylavex.common.nepsa.xml.simplexml.xpde;

import org.simpleframework.xml.Element;

/**
 * Acts as a choice. The setters record which of card, mobile, SBAN or cheque data was chosen
 * first, and they refuse a different one.
 */
public class MeanOfPaymentComplementaryData {
	
	// -1 means no choice made yet; otherwise one of the *_CHOICE constants
	private int choiceSelect = -1;

	private static final int CARD_DATA_CHOICE = 0;
	private static final int MOBILE_DATA_CHOICE = 1;
	private static final int SBAN_DATA_CHOICE = 2;
	private static final int CHEQUE_DATA_CHOICE = 3;


	
	
	/**
	 * The first call fixes the choice, and repeating the same choice is allowed. For example,
	 * setCardData twice succeeds, but setCardData then setChequeData throws IllegalStateException.
	 */
	private void selectChoice(int choice) {
		if (choiceSelect == -1) {
			choiceSelect = choice;
		} else {
			if (choiceSelect != choice) {
				throw new IllegalStateException("Need to call clearChoiceSelect() before changing existing choice");
			}
		}
	}
	
	
	@SuppressWarnings("unused")
	private void clearChoiceSelect() {
		// Resets only the marker. Data fields already set keep their values.
		choiceSelect = -1;
	}

	
	/**
	 * Deserialization writes this field directly, bypassing setCardData. choiceSelect therefore
	 * stays -1, and isCardDataChoice() returns false for data that was read.
	 */
	@Element(required = false)
	public CardData cardData;


	public final CardData getCardData() {
		return cardData;
	}


	public final void setCardData(CardData cardData) {
		// This runs before the assignment, so a rejected call leaves cardData unchanged. Passing
		// null still fixes the choice to card.
		selectChoice(CARD_DATA_CHOICE);
		this.cardData = cardData;
	}


	@SuppressWarnings("unused")
	private boolean isCardDataChoice() {
		boolean result = false;
		
		if (choiceSelect == CARD_DATA_CHOICE) {
			result = true;
		}
		
		return result;
	}
	
	
	
	@Element(required=false)
	private MobileData mobileData;
	
	/**
	 * Returns the value of the '<em><b>Mobile Data</b></em>' containment reference. 
	 * @return the value of the '<em>Mobile Data</em>' containment reference.
	 */
	@SuppressWarnings("unused")
	private MobileData getMobileData() {

		return mobileData;
	}



	/**
	 * Sets the value of the '{@link MeanOfPaymentComplementaryData#getMobileData <em>Mobile Data</em>}' containment reference.
	 * @param mobileData the new value of the '<em>Mobile Data</em>' containment reference.
	 */
	@SuppressWarnings("unused")
	private void setMobileData(MobileData mobileData) {
		// A mobile choice made here blocks later card, SBAN or cheque setters until the choice is
		// cleared.
		selectChoice(MOBILE_DATA_CHOICE);
		this.mobileData = mobileData;
	}
	

	@SuppressWarnings("unused")
	private boolean isMobileDataChoice() {
		boolean result = false;
		
		if (choiceSelect == MOBILE_DATA_CHOICE) {
			result = true;
		}
		
		return result;
	}


	
	
	
	
	
	@Element(required=false)
	private SbanData sbanData;
	
	/**
	 * Returns the value of the '<em><b>Sban Data</b></em>' containment reference. 
	 * @return the value of the '<em>Sban Data</em>' containment reference.
	 */
	@SuppressWarnings("unused")
	private SbanData getSbanData() {

		return sbanData;
	}



	/**
	 * Sets the value of the '{@link MeanOfPaymentComplementaryData#getSbanData <em>Sban Data</em>}' containment reference.
	 * @param sbanData the new value of the '<em>Sban Data</em>' containment reference.
	 */
	
	@SuppressWarnings("unused")
	private void setSbanData(SbanData sbanData) {
		selectChoice(SBAN_DATA_CHOICE);
		this.sbanData = sbanData;
	}
	

	@SuppressWarnings("unused")
	private boolean isSbanDataChoice() {
		boolean result = false;
		
		if (choiceSelect == SBAN_DATA_CHOICE) {
			result = true;
		}
		
		return result;
	}
	
	
	
	@Element(required=false)
	private ChequeData chequeData;
	
	
	/**
	 * Returns the value of the '<em><b>Cheque Data</b></em>' containment reference. 
	 * @return the value of the '<em>Cheque Data</em>' containment reference.
	 */
	@SuppressWarnings("unused")
	private ChequeData getChequeData() {
		return chequeData;
	}
	

	/**
	 * Sets the value of the '{@link MeanOfPaymentComplementaryData#getChequeData <em>Cheque Data</em>}' containment reference.
	 * @param chequeData
	 *            the new value of the '<em>Cheque Data</em>' containment reference.
	 */
	@SuppressWarnings("unused")
	private void setChequeData(ChequeData chequeData) {
		selectChoice(CHEQUE_DATA_CHOICE);
		this.chequeData = chequeData;
	}


	@SuppressWarnings("unused")
	private boolean isChequeDataChoice() {
		boolean result = false;		
		if (choiceSelect == CHEQUE_DATA_CHOICE) {
			result = true;
		}		
		return result;
	}
	
	
}
