/*
 * Before a service method runs, this decorator checks an RSA signature over the method's bound
 * parameters, but only when the method carries a WithSignature annotation that names a signature
 * parameter. before reads that signature value and picks the parameter names to sign: the
 * annotation's list, or every bound name if the list is empty. It leaves out the signature
 * parameter itself and any ServiceContext value, and converts each remaining value with
 * paramValueToString. The strings are joined in order with no separator and checked against the
 * base64 signature using the public key stored as "verify-params-public"; a mismatch throws
 * ServiceException.
 */
package org.xx.armory.rpc.decorators;

import java.lang.reflect.Array;
import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Date;

import org.apache.commons.lang3.StringUtils;
import org.xx.armory.bindings.BoundParamCollection;
import org.xx.armory.commons.SignHelper;
import org.xx.armory.commons.StringEnum;
import org.xx.armory.commons.SysUtils;
import org.xx.armory.commons.ValueEnum;
import org.xx.armory.rpc.Decorator;
import org.xx.armory.security.KeyStorage;
import org.xx.armory.service.Invocation;
import org.xx.armory.service.ServiceContext;
import org.xx.armory.service.ServiceException;
import org.xx.armory.service.WithSignature;

/**
 * The verify params decorator.
 *
 */
public class VerifyParamsDecorator extends AbstractDecorator implements Decorator {
	/**
	 * Produces the text that is signed for one value. BigDecimal uses toPlainString, so 1E+3
	 * becomes "1000". A Date becomes epoch milliseconds, and enums give their long or string
	 * value. Arrays are flattened by converting each element recursively and joining with no
	 * separator, so {1, "a", null} gives "1a". Any other type throws IllegalArgumentException,
	 * which aborts the verification.
	 */
	protected String paramValueToString(Object value) {
		// A null value adds nothing to the signed text, so a null and an empty string sign the
		// same.
		if (value == null) {
			return "";
		} else if (value instanceof CharSequence) {
			return value.toString();
		} else if (value instanceof BigDecimal) {
			return ((BigDecimal) value).toPlainString();
		} else if (value instanceof Number) {
			return value.toString();
		} else if (value instanceof Boolean) {
			return (Boolean) value ? "true" : "false";
		} else if (value instanceof Date) {
			return String.valueOf(((Date) value).getTime());
		} else if (value instanceof ValueEnum) {
			return String.valueOf(((ValueEnum) value).longValue());
		} else if (value instanceof StringEnum) {
			return ((StringEnum) value).stringValue();
		} else if (value.getClass().isArray()) {
			StringBuilder buffer = new StringBuilder();
			for (int i = 0; i < Array.getLength(value); i++) {
				buffer.append(paramValueToString(Array.get(value, i)));
			}
			return buffer.toString();
		}
		throw new IllegalArgumentException("cannot convert parameter " + String.valueOf(value) + " to string");
	}

	@Override
	protected void before(Invocation invocation, BoundParamCollection params, ServiceContext serviceContext)
			throws Exception {
		WithSignature withSignature = invocation.getMethod().getAnnotation(WithSignature.class);
		if (withSignature == null || StringUtils.isEmpty(withSignature.signatureName())) {
			return;
		}
		// The cast selects String.valueOf(Object), so a missing signature parameter becomes the
		// text "null" rather than throwing here.
		String signature = String.valueOf((Object) params.get(withSignature.signatureName()));
		String[] paramNames = withSignature.paramNames();
		if (paramNames.length == 0) {
			// With no names listed, the signing order is whatever order params.names() yields, and
			// the signer has to follow that same order.
			paramNames = params.names().toArray(new String[0]);
		}
		SignHelper signHelper = SignHelper.getInstance();
		// Values are appended in the order of paramNames, so the client must concatenate them in
		// exactly this order for the signature to verify.
		String paramsString = Arrays.stream(paramNames)
				.filter((String paramName) -> !SysUtils.stringEquals(paramName, withSignature.signatureName()))
				.map(params::get)
				.filter((Object paramValue) -> !(paramValue instanceof ServiceContext))
				.map(this::paramValueToString)
				.reduce(new StringBuilder(),
						StringBuilder::append,
						StringBuilder::append).toString();
		if (!signHelper.verifyBase64(paramsString,
				signature,
				KeyStorage.getInstance().getRSAPublicKey("verify-params-public"))) {
			throw new ServiceException("verify parameters failed");
		}
	}
}
