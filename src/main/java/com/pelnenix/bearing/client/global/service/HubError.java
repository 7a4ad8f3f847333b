package com.pelnenix.bearing.client.global.service;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.net.httpclient.HttpHeaders;

/**
 * Class to represent an Error object from the SSE Hub
 */
public class HubError {
	//private variables
	private HttpHeaders headers;
	private HubErrorCode statusCode;
	private String hubErrorMessage;
	private Exception exception;
	
	public HubError(){
	}
	
	/**
	 * Set headers on the HubError
	 * 
	 * @param headers The headers
	 */
	public void setHeaders(HttpHeaders headers) {
		this.headers = headers;
	}	

	/**
	 * Returns the statusCode of the HubError
	 * 
	 * @return - HubErrorCode
	 */
	public HubErrorCode getStatusCode(){
		return statusCode;
	}

	/**
	 * Sets the statusCode of the HubError
	 * 
	 * @param - HubErrorCode
	 */
	public void setStatusCode(HubErrorCode statusCode){
		this.statusCode = statusCode;
	}
	
	public String getHubErrorMessage() {
		return hubErrorMessage;
	}

	public void setHubErrorMessage(String hubErrorMessage) {
		this.hubErrorMessage = hubErrorMessage;
	}

	/**
	 * 
	 * @return the error message.  If it is a known Hub error code, the message returned will be user-facing and localized
	 */
	public String getMessage(){
		// Returns the localized text tied to the code, not hubErrorMessage; null when no code is
		// set.
		return (getStatusCode() != null ? getStatusCode().getMessageString() : null);
	}
	
	public void setException(Exception e){
		this.exception = e;
	}
	
	public Exception getException(){
		return this.exception;
	}
	
	public String toString(){
		// Prints the code and its display message, so the raw hub message never appears here.
		return String.format("Status Code = %s, Error Message = %s", statusCode, getMessage());
	}

	/**
	 * Creates a HubError from an unknown exception.
	 * 
	 * @param e the exception.  Its message is stored as the hub error message.
	 * 
	 * @return a new HubError object
	 */
	public static HubError fromException(Throwable e){
		// Always uses GENERIC_EXCEPTION and empty headers, whatever the throwable; a null message
		// is stored as null.
		HubError toReturn = new HubError();
		toReturn.setStatusCode(HubErrorCode.GENERIC_EXCEPTION);
		toReturn.setHubErrorMessage(e.getMessage());
		toReturn.setHeaders(new HttpHeaders());
		
		return toReturn;
	}
	
	
	 /**
	 * The set of error codes returned by the Hub
	 */
	public static enum HubErrorCode {

		/**
		 * Messages are resolved once, when the enum class is first loaded, so the application
		 * context must already exist then, and later locale changes are not reflected.
		 */
		DEVICE_OFFLINE(ApplicationDelegate.getContext().getString(R.string.compass_hub_handler_message_device_is_offline)),
		UNAUTHORIZED_REQUEST(ApplicationDelegate.getContext().getString(R.string.compass_hub_handler_message_access_denied)),
		ERROR_PROCESSING_ITEM(ApplicationDelegate.getContext().getString(R.string.compass_hub_handler_message_error_processing)),
		ITEM_NOT_FOUND(ApplicationDelegate.getContext().getString(R.string.compass_hub_handler_message_item_not_found)),
		CONNECT_EXCEPTION(ApplicationDelegate.getContext().getString(R.string.compass_hub_handler_message_could_not_connect)),
		NOT_MODIFIED(ApplicationDelegate.getContext().getString(R.string.compass_hub_handler_message_content_not_modified)),
		GENERIC_EXCEPTION(ApplicationDelegate.getContext().getString(R.string.universal_server_request_error)),
		IMAGE_UPLOAD_TIMEOUT(ApplicationDelegate.getContext().getString(R.string.compass_hub_handler_message_image_upload_failed)),
		/**
		 * Shares its text with CONNECT_EXCEPTION.
		 */
		GATEWAY_TIMEOUT(ApplicationDelegate.getContext().getString(R.string.compass_hub_handler_message_could_not_connect)),
		/**
		 * Shares its text with GENERIC_EXCEPTION.
		 */
		NETWORK_REQUEST_TIMEOUT(ApplicationDelegate.getContext().getString(R.string.universal_server_request_error));
		
		private String messageToDisplay;
		
		HubErrorCode(String messageToDisplay){
			this.messageToDisplay = messageToDisplay;
		}
		
		public String getMessageString() {
			return messageToDisplay;
		}
	}

	
}
