/*
 * Declares starting and stopping playback, both able to throw SipService.SameThreadException.
 */
package com.mimenia.mbuzzzglobal.pjsip.player;

import com.mimenia.mbuzzzglobal.service.SipService;

public interface IPlayerHandler {

	public void startPlaying() throws SipService.SameThreadException;


	public void stopPlaying() throws SipService.SameThreadException;
}
