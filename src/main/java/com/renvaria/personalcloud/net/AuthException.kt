package com.renvaria.personalcloud.net

import java.io.IOException

/** Ошибка аутентификации. */
class AuthException(message: String) : IOException(message)
