/*
 * Checks Play purchase data against an RSA signature and keeps one purchase record in private
 * shared preferences. The public key is a Base64 X.509 string built by joining pieces, decoded
 * into an RSA key and used for a SHA1withRSA check of the raw JSON bytes. The stored record holds
 * the JSON under "json" and the signature under "id". savePurchase writes it and clearPurchase
 * removes it. isPurchaseStored re-verifies it on each call rather than relying on its presence
 * alone.
 */
package billing;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import java.io.IOException;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.X509EncodedKeySpec;

import nu.taltatia.bar.R;

public abstract class PurchaseVerifier {
	public static void savePurchase(Context context, String orderJson, String sig) {
		if (context == null || orderJson == null || sig == null) return;

		SharedPreferences sharedPreferences = context.getSharedPreferences(
				context.getString(R.string.storedPreferences2), Context.MODE_PRIVATE);
		// apply updates the in-memory values at once and writes to disk asynchronously.
		sharedPreferences.edit()
						.putString("json", orderJson)
						.putString("id", sig)
						.apply();
	}

	private static PublicKey decodePublicKey(String encodedPublicKey) throws IOException {
		try {
			byte[] decodedKey = Base64.decode(encodedPublicKey, Base64.DEFAULT);
			KeyFactory keyFactory = KeyFactory.getInstance("RSA");
			return keyFactory.generatePublic(new X509EncodedKeySpec(decodedKey));
		} catch (NoSuchAlgorithmException e) {
			// A missing RSA provider is treated as fatal, while a malformed key becomes an
			// IOException that callers turn into false.
			throw new RuntimeException(e);
		} catch (InvalidKeySpecException e) {
			String msg = "Invalid key specification: " + e;
			Log.d("IABUtil/Security", msg);
			throw new IOException(msg);
		}
	}

	public static boolean isPurchaseStored(Context context) {
		if (context == null) return false;

		SharedPreferences sharedPreferences = context.getSharedPreferences(
				context.getString(R.string.storedPreferences2), Context.MODE_PRIVATE);
		// verifyStoredPurchase prepends "M" and verifyPurchaseData appends "B", so the key string
		// matches the one BillingManager builds.
		return verifyStoredPurchase(sharedPreferences, context.getString(R.string.verify8) +
				"A");
	}

	public static boolean verifyStoredPurchase(SharedPreferences sharedPreferences,
	                                           String publicKeyPart1) {
		if (sharedPreferences == null) return false;

		boolean verified = false;
		String json = sharedPreferences.getString("json", null);
		String sig = sharedPreferences.getString("id", null);
		// Missing or empty values count as not verified, and the key is never decoded for them.
		if (json != null && sig != null && json.length() > 0 && sig.length() > 0) {
			try {
				verified = verifyPurchaseData("M" + publicKeyPart1, json, sig);
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		return verified;
	}

	public static void clearPurchase(Context context) {
		if (context == null) return;

		SharedPreferences sharedPreferences = context.getSharedPreferences(
				context.getString(R.string.storedPreferences2), Context.MODE_PRIVATE);
		sharedPreferences.edit()
						.remove("json")
						.remove("id")
						.apply();
	}

	private static boolean verifySignature(PublicKey publicKey, String signedData, String signature) {
		Signature sig;
		byte[] signatureBytes;
		try {
			// Base64.decode throws IllegalArgumentException on malformed input, which is reported
			// as a failed check.
			signatureBytes = Base64.decode(signature, Base64.DEFAULT);
		} catch (IllegalArgumentException e) {
			Log.d("IABUtil/Security", "Base64 decoding failed.");
			return false;
		}

		try {
			sig = Signature.getInstance("SHA1withRSA");
			sig.initVerify(publicKey);
			// getBytes uses the platform default charset, which on Android is UTF-8.
			sig.update(signedData.getBytes());

			if (!sig.verify(signatureBytes)) {
				Log.d("IABUtil/Security", "Signature verification failed.");
				return false;
			}
			return true;
		} catch (NoSuchAlgorithmException e) {
			throw new RuntimeException(e);
		} catch (InvalidKeyException e) {
			// This failure, and the signature exception below, fall through to the final false.
			Log.d("IABUtil/Security", "Invalid key specification.");
		} catch (SignatureException e) {
			Log.d("IABUtil/Security", "Signature exception.");
		}
		return false;
	}

	public static boolean verifyPurchaseData(String publicKeyPart1,
	                                         String signedData, String signature) throws IOException {
		if (TextUtils.isEmpty(signedData) || TextUtils.isEmpty(publicKeyPart1)
						|| TextUtils.isEmpty(signature)) {
			Log.d("IABUtil/Security", "Purchase verification failed: missing data.");
			return false;
		}

		// The "B" completes the key string, and a malformed key makes decodePublicKey throw
		// IOException.
		PublicKey key = decodePublicKey(publicKeyPart1 + "B");
		return verifySignature(key, signedData, signature);
	}
}
