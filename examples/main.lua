-- The game's main.lua for the start command: it calls each function of both plug-ins once and
-- prints each event it gets. The plug-ins are called from timers, since plugin.inmobi's state is
-- cleared when the runtime starts, after this file has run.
local inmobi = require "plugin.inmobi"
local tapdb = require "plugin.tapdb"

local function printEvent(event)
	local fields = {}
	for key, value in pairs(event) do
		fields[#fields + 1] = key .. "=" .. tostring(value)
	end
	table.sort(fields)
	print("event: " .. table.concat(fields, ", "))
end

local nativeAd = { placementId = "1500000000001", left = 40, top = 200, width = 560 }

timer.performWithDelay(10, function()
	tapdb.init(printEvent, { appId = "example-app", channel = "example", gameVersion = "1.0", requestPermission = true })
	tapdb.setUser({ userId = "player-1" })
	tapdb.onChargeRequest({ orderId = "order-1", product = "coins", amount = 120, currencyType = "JPY", virtualCurrencyAmount = 100, payment = "store" })
	tapdb.onChargeSuccess({ orderId = "order-1" })
	tapdb.onChargeRequest({ orderId = "order-2", product = "gems", amount = 480, currencyType = "JPY", virtualCurrencyAmount = 50, payment = "store" })
	tapdb.onChargeFail({ orderId = "order-2", reason = "cancelled" })
	tapdb.onChargeOnlySuccess({ product = "starter pack", amount = 250, currencyType = "JPY", virtualCurrencyAmount = 300, payment = "store" })

	inmobi.init("example-account")
	inmobi.initBanner(printEvent, { placementId = "1500000000000", width = 320, height = 50 })
	inmobi.initNativeAd(function(event)
		printEvent(event)
		if event.phase == "native_ad_shown" then
			event.click()
			inmobi.hideNativeAd(nativeAd.placementId)
		end
	end, { placementId = nativeAd.placementId })
end)

-- The loads answer after this timer's.
timer.performWithDelay(100, function()
	print("banner loaded: " .. tostring(inmobi.isBannerLoaded()))
	inmobi.showBanner()
	inmobi.hideBanner()
	print("native ad loaded: " .. tostring(inmobi.isNativeAdLoaded(nativeAd.placementId)))
	inmobi.showNativeAd(nativeAd)
end)
