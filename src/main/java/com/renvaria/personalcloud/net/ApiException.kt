package com.renvaria.personalcloud.net

import java.io.IOException

/** Ошибка ответа сервера с кодом и сообщением. */
class ApiException(val code: Int, message: String) : IOException(message)
