// Stand-in for the ad SDK's loaded-ad object: its unit id and its price (eCPM).
package i5

class UserInfo(val unitId: String, val ecpm: Double)
