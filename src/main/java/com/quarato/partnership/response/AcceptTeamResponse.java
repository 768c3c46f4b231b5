package com.quarato.partnership.response;

import com.quarato.signup.response.BaseResponse;

/**
 * No "data" is read; all fields come from BaseResponse.
 */
public class AcceptTeamResponse extends BaseResponse {
}
