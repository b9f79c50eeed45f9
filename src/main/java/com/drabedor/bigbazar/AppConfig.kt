package com.drabedor.bigbazar

/** Lowercase URL parts that MainActivity looks for in a page's URL. */
object AppConfig {
    // Checkout and payment pages, where pull-to-refresh could submit an order twice.
    val SENSITIVE_PATHS = listOf("/checkout", "/order-pay", "/payment")

    // Payment gateways that checkout passes through; they stay in the WebView.
    val PAYMENT_HOSTS = listOf("paypal.com", "stripe.com", "razorpay.com")

    // Pages that a finished order lands on.
    val SUCCESS_PATHS = listOf("/order-received", "/thank-you")
}
