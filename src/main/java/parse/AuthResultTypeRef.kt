/*
 * Fixes AuthResult as the type argument so fastjson can read that generic type at runtime.
 */
package parse

import com.alibaba.fastjson.TypeReference
import com.quavavel.luowang.internal.AuthResult

class AuthResultTypeRef : TypeReference<AuthResult>()
