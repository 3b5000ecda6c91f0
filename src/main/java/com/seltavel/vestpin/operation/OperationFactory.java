/*
 * Maps an op name to a new operation instance on each call, so no request state is shared between
 * requests.
 */
package com.seltavel.vestpin.operation;

import com.seltavel.vestpin.exception.VFException;

/**
 * 요청의 op 이름으로 작업을 만든다 (VestPinLibImpl 의 ReqRegister, ReqAuth, ReqDelete, ReqSign, ReqUserList).
 */
public class OperationFactory {

	public IOperation create(String op) throws VFException {
		// Matching is exact and case-sensitive: "Sign" gives UNKNOWN_OPERATION_ERROR.
		switch (op) {
			case "register":
				return new RegisterOperation();
			case "auth":
				return new AuthOperation();
			case "delete":
				return new DeleteOperation();
			case "sign":
				return new SignOperation();
			case "userList":
				return new UserListOperation();
			default:
				throw new VFException(VFException.ErrorContents.UNKNOWN_OPERATION_ERROR);
		}
	}
}
