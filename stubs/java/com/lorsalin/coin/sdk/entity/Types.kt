// Stand-in for the coin SDK's entity enums (app type of the signed-in user, customer-service channel).
package com.lorsalin.coin.sdk.entity

/** N: normal user (red packets only); G: red packets and coins. */
enum class AppType { N, G }

enum class CustomerServiceType { DEFAULT, OUT }
