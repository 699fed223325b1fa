/*
 * Builds an RSA key pair and an X.509 certificate from form fields sent as JSON, optionally signed
 * by a CA read from a base64 PKCS#12, and returns the certificate as base64 DER and PKCS#12 inside
 * a JSON string. doValidate checks "save" and "test" requests for blank required fields, recording
 * keyed error messages and clearing the command action on any error. In doExecute, processInit may
 * answer first, "back" goes to processBack, and "save" builds the certificate. A successful save
 * either redirects to the calling device or forward screen with the JSON, or shows the cer1000
 * page with it.
 */
package jp.co.sysarex.apl.cmd.cert;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.ByteArrayOutputStream;
import java.security.KeyPair;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.time.Period;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import jp.co.sysarex.apl.common.cert.ClientCertificate;
import jp.co.sysarex.apl.common.cert.X509CertificateBuilder;
import jp.co.sysarex.apl.common.cmd.DeviceConfigBean;
import jp.co.sysarex.apl.common.cmd.DeviceConfigView;
import jp.co.sysarex.apl.common.cmd.ForwardConfigBean;
import jp.co.sysarex.apl.common.log.XCWebLog;
import jp.co.sysarex.common.util.JsonUtils;
import jp.co.sysarex.xc.webfw.ctrl.ErrorMap;
import jp.co.sysarex.xc.webfw.ctrl.FormBean;
import jp.co.sysarex.xc.webfw.ctrl.SessionBean;
import jp.co.sysarex.xc.webfw.ctrl.context.RequestContext;
import jp.co.sysarex.xc.webfw.ctrl.context.ResponseContext;
import jp.co.sysarex.xc.webfw.ctrl.forward.ForwardMessage;
import jp.co.sysarex.xc.webfw.ctrl.forward.ForwardMessageManager;
import jp.co.sysarex.xc.webfw.exception.CommandExecuteException;
import jp.co.sysarex.xc.webfw.exception.ValidateException;

import org.apache.commons.codec.binary.Base64;

public class Cer1000View extends DeviceConfigView {

	private static String CLASSNAME = Cer1000View.class.getName();

	/**
	 * An exception from processInit is only printed; processing then continues with the command
	 * actions below.
	 */
	@Override
	public ForwardMessage doExecute(RequestContext requestContext,
			ResponseContext responseContext, FormBean formBean,
			ForwardMessageManager forwardManager) throws CommandExecuteException {
		final String METHODNAME = "doExecute";

		XCWebLog.info( "START");

		Cer1000Bean inBean = (Cer1000Bean)formBean;
		// outBean is the incoming bean itself, so the result JSON and error messages set on it are
		// what the cer1000 page shows.
		Cer1000Bean outBean = inBean;

		if( outBean == null) {
			outBean = new Cer1000Bean();
		}

		try {
			ForwardMessage forward = processInit( requestContext, responseContext, inBean, forwardManager);
			if( forward !=  null) {
				return forward;
			}
		}
		catch( Exception ex) {
			ex. printStackTrace();
		}

		if( inBean.isCommandAction( "back")) {
			return processBack( requestContext, responseContext, inBean, forwardManager);
		}

		if( inBean.isCommandAction( "save")) {

			// Every value is cast to String, so the JSON must carry numeric fields such as expire
			// and rsaKeyBit as strings.
			String 	configJson = inBean.configJsonString;
			Map<String, Object> jsonMap = JsonUtils.toMap(configJson);

			String organization = (String)jsonMap.get("organization");
			String organizationUnit = (String)jsonMap.get("organizationUnit");
			String countryCode = (String)jsonMap.get("countryCode");
			String stateName = (String)jsonMap.get("stateName");
			String commonName = (String)jsonMap.get("commonName");
			String applicationUri = (String)jsonMap.get("applicationUri");
			String userId = (String)jsonMap.get("userId");
			String strExpire = (String)jsonMap.get("expire");
			String strRsaKeyBit = (String)jsonMap.get("rsaKeyBit");
			String keyAlias = (String)jsonMap.get("keyAlias");
			String strExportPassword = (String)jsonMap.get("exportPassword");
			// encryptFileJson has the same pfxBytes/pfxPassword shape as certMap built below, so a
			// PKCS#12 produced earlier can serve as the signing CA.
			String strEncryptFileJson = (String)jsonMap.get("encryptFileJson");


			try {
				// A non-numeric key size or expiry throws inside this try and ends in the generic
				// failure message.
				int rsaKeyBit = Integer.parseInt(strRsaKeyBit);
				KeyPair keyPair = X509CertificateBuilder.generateRsaKeyPair(rsaKeyBit);

				X509CertificateBuilder builder = new X509CertificateBuilder(keyPair);
				// Only non-empty fields are passed to the builder; blank ones leave the builder's
				// own value in place.
				if (!isEmpty(organization)) {
					builder.setOrganization(organization);
				}
				if (!isEmpty(organizationUnit)) {
					builder.setOrganizationalUnit(organizationUnit);
				}
				if (!isEmpty(countryCode)) {
					builder.setCountryCode(countryCode);
				}
				if (!isEmpty(stateName)) {
					builder.setStateName(stateName);
				}
				if (!isEmpty(commonName)) {
					builder.setCommonName(commonName);
				}
				if (!isEmpty(applicationUri)) {
					builder.setApplicationUri(applicationUri);
				}
				if (!isEmpty(strExpire)) {
					// expire counts whole years, so "3" becomes Period.ofYears(3).
					builder.setValidityPeriod(Period.ofYears(Integer.parseInt(strExpire)));
				}
				if (!isEmpty(userId)) {
					builder.setUId(userId);
				}

				ClientCertificate caCert = null;
				// Without a CA entry no issuer key is set on the builder; with one, the CA's
				// private key and certificate are handed to it.
				if (!isEmpty(strEncryptFileJson)) {
					Map<String, Object> caMap = JsonUtils.toMap(strEncryptFileJson);
					String strPfxBytes = (String)caMap.get("pfxBytes");
					String pfxPassword = (String)caMap.get("pfxPassword");

					byte[] bytes = Base64.decodeBase64(strPfxBytes);
					caCert = new ClientCertificate(bytes, pfxPassword);
					builder.setCA(caCert.getPrivateKey(), caCert.getClientCertificate());
				}

				X509Certificate certificate = builder.build();
				char[] exportPassword = strExportPassword.toCharArray();

				KeyStore keyStore = KeyStore.getInstance("PKCS12");
				// Loading with a null stream creates an empty PKCS12 store. The key entry's chain
				// holds only the new certificate, so the CA is added as its own entry below.
				keyStore.load(null, exportPassword);
				keyStore.setKeyEntry(keyAlias, keyPair.getPrivate(), exportPassword, new X509Certificate[]{certificate});

				if (caCert != null) {
					// The CA certificate is kept as a separate entry under its UID alias, or under its
					// subject name when it has no UID.
					String caAlias = caCert.getUID();
					if (caAlias == null) {
						caAlias = caCert.getClientCertificate().getSubjectX500Principal().getName();
					}
					keyStore.setCertificateEntry(caAlias, caCert.getClientCertificate());
				}

				ByteArrayOutputStream pfxStream = new ByteArrayOutputStream();
				// The whole store is written under the export password, the same password that
				// protects the private key entry.
				keyStore.store(pfxStream, exportPassword);
				pfxStream.flush();
				pfxStream.close();

				ByteArrayOutputStream derStream = new ByteArrayOutputStream();
				// getEncoded yields the certificate's DER bytes, which go out unchanged as the
				// .der file.
				derStream.write(certificate.getEncoded());
				derStream.flush();
				derStream.close();

				byte[] derBytes =  derStream.toByteArray();
				byte[] pfxBytes =  pfxStream.toByteArray();

				Date now = new Date();
				// File names carry the current date as eight digits, for example
				// client-yyyyMMdd.pfx with the digits filled in.
				SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
				String date = sdf.format(now);

				HashMap<String, Object> certMap = new HashMap<>();
				certMap.put("derBytes", Base64.encodeBase64String(derBytes));
				certMap.put("derFileName", "der-" + date + ".der");
				certMap.put("pfxBytes", Base64.encodeBase64String(pfxBytes));
				certMap.put("pfxFileName", "client-" + date + ".pfx");
				// The password travels with the PKCS#12 bytes, so this JSON can be passed back
				// later as encryptFileJson to act as a CA.
				certMap.put("pfxPassword", strExportPassword);

				ObjectMapper mapper = new ObjectMapper();
				String json = mapper.writeValueAsString(certMap);

				outBean.setEncryptFileJson(json);

				// Hand the generated certificate back to the calling device/forward screen
				SessionBean sessionBean = getSessionBean( inBean.getReturnKey());
				if( sessionBean != null) {
					boolean isBack = "device".equals( inBean.getParentCategory()) ||  "forward".equals( inBean.getParentCategory());
					if( isBack) {
						// The caller's previous action is cleared and replaced by
						// "createCertResult", so the redirected screen handles the new certificate
						// instead of repeating its last step.
						sessionBean.inBean.clearCommandAction();
						// Only these two bean types receive the JSON in createEncryptJson; any
						// other type gets just the action.
						if( sessionBean.inBean instanceof DeviceConfigBean) {
							DeviceConfigBean bean = (DeviceConfigBean)sessionBean.inBean;
							bean.createEncryptJson = json;
						}
						else if( sessionBean.inBean instanceof ForwardConfigBean) {
							ForwardConfigBean bean = (ForwardConfigBean)sessionBean.inBean;
							bean.createEncryptJson = json;
						}
						sessionBean.inBean.setCommandAction( "createCertResult");
						ForwardMessage forward = forwardManager.getRedirectForwardMessage(
							sessionBean.action.path, sessionBean.inBean);
						XCWebLog.info( "END");
						return forward;
					}
				}

			} 
			catch (Exception e) 
			{
				e.printStackTrace();
				// Any failure in the save branch, from number parsing through key store encoding,
				// prints the trace and sets "Failed to create the certificate." under errorMessage
				// before falling through to redisplay.
				outBean.setErrorMsg( "errorMessage", "証明書の作成に失敗しました。");
			}


		}
		// This is reached for actions other than save and back, for a save with no device/forward
		// caller, and after a failed save.
		ForwardMessage forward = forwardManager.getJspForwardMessage("cer1000", outBean);
		XCWebLog.info( "END");
		return forward;
	}

	/**
	 * The forward returned is always null; problems are reported only through error messages on
	 * the bean and a cleared command action.
	 */
	@Override
	public ForwardMessage doValidate(RequestContext requestContext,
			ResponseContext responseContext, FormBean formBean,
			ErrorMap errorMap, ForwardMessageManager forwardManager)
			throws ValidateException {
		final String METHODNAME = "doValidate";
		XCWebLog.info( "START");

		ForwardMessage forward = null;

		Cer1000Bean inBean = (Cer1000Bean)formBean;
		Cer1000Bean outBean = inBean;

		if( outBean == null) {
			outBean = new Cer1000Bean();
		}

		if( inBean.isCommandAction( "save") || inBean.isCommandAction( "test")) {


			// The fields are read from getValueJson here, while doExecute reads configJsonString.
			String 	configJson = inBean.getValueJson();

			// A missing JSON body yields one general "please fill in required fields" error
			// instead of per-field messages.
			if( isEmpty( configJson)) {
				outBean. setErrorMsg( "errorMessage", "必須項目を入力してください。");
			}
			else {
				
				Map<String, Object> jsonMap = JsonUtils.toMap(configJson);

				String organization = (String)jsonMap.get("organization");
				String organizationUnit = (String)jsonMap.get("organizationUnit");
				String countryCode = (String)jsonMap.get("countryCode");
				String stateName = (String)jsonMap.get("stateName");
				String commonName = (String)jsonMap.get("commonName");
				String applicationUri = (String)jsonMap.get("applicationUri");
				String expire = (String)jsonMap.get("expire");
				String rsaKeyBit = (String)jsonMap.get("rsaKeyBit");
				String keyAlias = (String)jsonMap.get("keyAlias");
				String exportPassword = (String)jsonMap.get("exportPassword");

				// Each of the ten fields is checked separately under its own key, so several
				// missing fields are reported at once. userId and encryptFileJson are not
				// required, and values are checked only for presence, not format.
				if( isEmpty( organization)) outBean.setErrorMsg("organization", "組織名は必須です。");
				if( isEmpty( organizationUnit)) outBean.setErrorMsg("organizationUnit", "組織単位/部署は必須です。");
				if( isEmpty( countryCode)) outBean.setErrorMsg("countryCode", "国は必須です。");
				if( isEmpty( stateName)) outBean.setErrorMsg("stateName", "都道府県/州名は必須です。");
				if( isEmpty( commonName)) outBean.setErrorMsg("commonName", "コモンネームは必須です。");
				if( isEmpty( applicationUri)) outBean.setErrorMsg("applicationUri", "アプリケーションURIは必須です。");
				if( isEmpty( expire)) outBean.setErrorMsg("expire", "有効期限は必須です。");
				if( isEmpty( exportPassword)) outBean.setErrorMsg("exportPassword", "パスワードは必須です。");
				if( isEmpty( keyAlias)) outBean.setErrorMsg("keyAlias", "エイリアス名は必須です。");
				if( isEmpty( rsaKeyBit)) outBean.setErrorMsg("rsaKeyBit", "RSAキーの強度は必須です。");
				
			}
			
			if( outBean.hasErrorMsg()) {
				// Clearing the command action means a later isCommandAction("save") check no
				// longer matches this request.
				outBean.clearCommandAction();
			}
		}
		XCWebLog.info( "END");
		return( forward);

	}


	/**
	 * Only null or zero length counts as empty; a string of spaces passes as filled in.
	 */
	public static boolean isEmpty(String v) {
		if( v == null || v.length() == 0) return true;
		return false;
	}

}
