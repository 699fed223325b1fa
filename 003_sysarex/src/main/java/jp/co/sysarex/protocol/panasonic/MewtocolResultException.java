package jp.co.sysarex.protocol.panasonic;

public class MewtocolResultException  extends  Exception {

	private static final long serialVersionUID = -6250496230836957134L;
	public String errorMessage = null;
	
	/**
	 * コンストラクタ
	 * @param errorCd
	 * @param message
	 */
	public MewtocolResultException( String errorCd , String message ) {
		// Only the message is retained, both as the exception message and in errorMessage.
		super( message );
		this.errorMessage = message;
	}
	/**
	 * コンストラクタ
	 * @param errorCd
	 * @param message
	 * @param e
	 */
	public MewtocolResultException( String errorCd , String message ,  String e ) {
		// The error code and third argument are not kept, as in the two-argument form.
		super( message );
		this.errorMessage = message;
	}

}
