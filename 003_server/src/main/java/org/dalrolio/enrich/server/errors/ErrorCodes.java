/*
 * Integer codes for server error conditions, with 0 meaning no error. ErrorMessagesProvider uses
 * such a code directly as an index into its message array.
 */
package org.dalrolio.enrich.server.errors;

public interface ErrorCodes {
	public static final int
		//0 <==> pas d'erreur
		NO_ERROR = 0,
		ERR_CREATE_FLX_FRM_DOB_BUDG = 1,
		ERR_PARSE_FILE = 2,
		ERROR_SPLIT_DOC_BUDG = 3,
		ERROR_FLUX_ALREADY_EXISTS =4,
		ERROR_FLUX_CANT_BE_DELETED = 5,
		ERROR_INVALID_FLUX = 6,
		ERROR_NOT_IMPORTED = 7,
		ERROR_FLUX_CANT_BE_DUPLICATED = 8,
		ERROR_DUPLICATE_FLUX = 9,
		ERROR_NUMDM_MISSING = 10,
		ERROR_FLUX_NOT_VALID = 11;
}
