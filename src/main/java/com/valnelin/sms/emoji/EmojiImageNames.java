/*
 * Supplies emoji image file names, grouped by category and as one flat list, plus a priority cache
 * of names a caller selects. The five category arrays and allNames are set once at construction,
 * and package code reads them directly. getKeys and addEntry are the only public methods and work
 * only on the cache. They can be called in any order, and getKeys reflects the cache as it stands
 * at that moment.
 */
package com.valnelin.sms.emoji;

import com.valnelin.utils.PriorityCache;

/**
 * Holds five category lists of emoji image file names, one flat list of all of them, and a cache
 * of names the caller adds. Every field belongs to the instance, so each new EmojiImageNames allocates
 * its own six arrays: 844 slots across the categories plus 844 in allNames. The name strings are
 * literals and are shared; the arrays are not.
 */
public final class EmojiImageNames {
	/**
	 * faces holds 189 names at indices 0 to 188, in the same order as allNames[0] to
	 * allNames[188]. Each name is "emoji_", then lowercase hex digits, then ".png"; new entries
	 * keep that form. The field is final but its array is not, so code in this package can
	 * overwrite elements. Such a change never reaches allNames, which is filled from its own
	 * literal.
	 */
	final String[] faces = { "emoji_e415.png", "emoji_e057.png","emoji_1f600.png","emoji_e056.png","emoji_e414.png",
			"emoji_e405.png","emoji_e106.png","emoji_e418.png","emoji_e417.png","emoji_1f617.png",
			"emoji_1f619.png","emoji_e105.png","emoji_e409.png","emoji_1f61b.png","emoji_e40d.png",
			"emoji_e404.png","emoji_e403.png","emoji_e40a.png","emoji_e40e.png","emoji_e058.png",
			"emoji_e406.png","emoji_e413.png","emoji_e412.png","emoji_e411.png","emoji_e408.png",
			"emoji_e401.png","emoji_e40f.png","emoji_1f605.png","emoji_e108.png","emoji_1f629.png",
			"emoji_1f62b.png","emoji_e40b.png","emoji_e107.png","emoji_e059.png","emoji_e416.png",
			"emoji_1f624.png","emoji_e407.png","emoji_1f606.png","emoji_1f60b.png","emoji_e40c.png",
			"emoji_1f60e.png","emoji_1f634.png","emoji_1f635.png","emoji_e410.png","emoji_1f61f.png",
			"emoji_1f626.png","emoji_1f627.png","emoji_1f608.png","emoji_e11a.png","emoji_1f62e.png",
			"emoji_1f62c.png","emoji_1f610.png","emoji_1f615.png","emoji_1f62f.png","emoji_1f636.png",
			"emoji_1f607.png","emoji_e402.png","emoji_1f611.png","emoji_e516.png","emoji_e517.png",
			"emoji_e152.png","emoji_e51b.png","emoji_e51e.png","emoji_e51a.png","emoji_e001.png",
			"emoji_e002.png","emoji_e004.png","emoji_e005.png","emoji_e518.png","emoji_e519.png",
			"emoji_e515.png","emoji_e04e.png","emoji_e51c.png","emoji_1f63a.png","emoji_1f638.png",
			"emoji_1f63b.png","emoji_1f63d.png","emoji_1f63c.png","emoji_1f640.png","emoji_1f63f.png",
			"emoji_1f639.png","emoji_1f63e.png","emoji_1f479.png","emoji_1f47a.png","emoji_1f648.png",
			"emoji_1f649.png","emoji_1f64a.png","emoji_e11c.png","emoji_e10c.png","emoji_e05a.png",
			"emoji_e11d.png","emoji_e32e.png","emoji_e335.png","emoji_1f4ab.png","emoji_1f4a5.png",
			"emoji_e334.png","emoji_e331.png","emoji_1f4a7.png","emoji_e13c.png","emoji_e330.png",
			"emoji_e41b.png","emoji_e419.png","emoji_e41a.png","emoji_1f445.png","emoji_e41c.png",
			"emoji_e00e.png","emoji_e421.png","emoji_e420.png","emoji_e00d.png","emoji_e010.png",
			"emoji_e011.png","emoji_e41e.png","emoji_e012.png","emoji_e422.png","emoji_e22e.png",
			"emoji_e22f.png","emoji_e231.png","emoji_e230.png","emoji_e427.png","emoji_e41d.png",
			"emoji_e00f.png","emoji_e41f.png","emoji_e14c.png","emoji_e201.png","emoji_e115.png",
			"emoji_e51f.png","emoji_e428.png","emoji_1f46a.png","emoji_1f46c.png","emoji_1f46d.png",
			"emoji_e111.png","emoji_e425.png","emoji_e429.png","emoji_e424.png","emoji_e423.png",
			"emoji_e253.png","emoji_1f64b.png","emoji_e31e.png","emoji_e31f.png","emoji_e31d.png",
			"emoji_1f470.png","emoji_1f64e.png","emoji_1f64d.png","emoji_e426.png","emoji_e503.png",
			"emoji_e10e.png","emoji_e318.png","emoji_e007.png","emoji_1f45e.png","emoji_e31a.png",
			"emoji_e13e.png","emoji_e31b.png","emoji_e006.png","emoji_e302.png","emoji_1f45a.png",
			"emoji_e319.png","emoji_1f3bd.png","emoji_1f456.png","emoji_e321.png","emoji_e322.png",
			"emoji_e11e.png","emoji_e323.png","emoji_1f45d.png","emoji_1f45b.png","emoji_1f453.png",
			"emoji_e314.png","emoji_e43c.png","emoji_e31c.png","emoji_e32c.png","emoji_e32a.png",
			"emoji_e32d.png","emoji_e32b.png","emoji_e022.png","emoji_e023.png","emoji_e328.png",
			"emoji_e327.png","emoji_1f495.png","emoji_1f496.png","emoji_1f49e.png","emoji_e329.png",
			"emoji_1f48c.png","emoji_e003.png","emoji_e034.png","emoji_e035.png","emoji_1f464.png",
			"emoji_1f465.png","emoji_1f4ac.png","emoji_e536.png","emoji_1f4ad.png", };
	
	/**
	 * animals holds 116 names. In allNames they follow faces, so animals[i] is allNames[189 + i].
	 * For example, animals[0] is allNames[189] and animals[115] is allNames[304].
	 */
	final String[] animals = { "emoji_e052.png","emoji_e52a.png","emoji_e04f.png","emoji_e053.png","emoji_e524.png",
			"emoji_e52c.png","emoji_e531.png","emoji_e050.png","emoji_e527.png","emoji_e051.png",
			"emoji_e10b.png","emoji_1f43d.png","emoji_e52b.png","emoji_e52f.png","emoji_e109.png",
			"emoji_e528.png","emoji_e01a.png","emoji_e529.png","emoji_e526.png","emoji_1f43c.png",
			"emoji_e055.png","emoji_e521.png","emoji_e523.png","emoji_1f425.png","emoji_1f423.png",
			"emoji_e52e.png","emoji_e52d.png","emoji_1f422.png","emoji_e525.png","emoji_1f41d.png",
			"emoji_1f41c.png","emoji_1f41e.png","emoji_1f40c.png","emoji_e10a.png","emoji_e441.png",
			"emoji_e522.png","emoji_e019.png","emoji_e520.png","emoji_e054.png","emoji_1f40b.png",
			"emoji_1f404.png","emoji_1f40f.png","emoji_1f400.png","emoji_1f403.png","emoji_1f405.png",
			"emoji_1f407.png","emoji_1f409.png","emoji_e134.png","emoji_1f410.png","emoji_1f413.png",
			"emoji_1f415.png","emoji_1f416.png","emoji_1f401.png","emoji_1f402.png","emoji_1f432.png",
			"emoji_1f421.png","emoji_1f40a.png","emoji_e530.png","emoji_1f42a.png","emoji_1f406.png",
			"emoji_1f408.png","emoji_1f429.png","emoji_1f43e.png","emoji_e306.png","emoji_e030.png",
			"emoji_e304.png","emoji_e110.png","emoji_e032.png","emoji_e305.png","emoji_e303.png",
			"emoji_e118.png","emoji_e447.png","emoji_e119.png","emoji_1f33f.png","emoji_e444.png",
			"emoji_1f344.png","emoji_e308.png","emoji_e307.png","emoji_1f332.png","emoji_1f333.png",
			"emoji_1f330.png","emoji_1f331.png","emoji_1f33c.png","emoji_1f310.png","emoji_1f31e.png",
			"emoji_1f31d.png","emoji_1f31a.png","emoji_1f311.png","emoji_1f312.png","emoji_1f313.png",
			"emoji_1f314.png","emoji_1f315.png","emoji_1f316.png","emoji_1f317.png","emoji_1f318.png",
			"emoji_1f31c.png","emoji_1f31b.png","emoji_e04c.png","emoji_1f30d.png","emoji_1f30e.png",
			"emoji_1f30f.png","emoji_1f30b.png","emoji_1f30c.png","emoji_1f320.png","emoji_e32f.png",
			"emoji_e04a.png","emoji_26c5.png","emoji_e049.png","emoji_e13d.png","emoji_e04b.png",
			"emoji_2744.png","emoji_e048.png","emoji_e443.png","emoji_1f301.png","emoji_e44c.png",
			"emoji_e43e.png", };
	
	/**
	 * objects holds 230 names, at allNames[305] to allNames[534] (305 = 189 + 116). Adding or
	 * removing an entry here also shifts the allNames offsets of places and symbols, which come
	 * after it.
	 */
	final String[] objects = { "emoji_e436.png","emoji_e437.png","emoji_e438.png","emoji_e43a.png","emoji_e439.png",
			"emoji_e43b.png","emoji_e117.png","emoji_e440.png","emoji_e442.png","emoji_e446.png",
			"emoji_e445.png","emoji_e11b.png","emoji_e448.png","emoji_e033.png","emoji_e112.png",
			"emoji_1f38b.png","emoji_e312.png","emoji_1f38a.png","emoji_e310.png","emoji_e143.png",
			"emoji_1f52e.png","emoji_e03d.png","emoji_e008.png","emoji_1f4f9.png","emoji_e129.png",
			"emoji_e126.png","emoji_e127.png","emoji_e316.png","emoji_1f4be.png","emoji_e00c.png",
			"emoji_e00a.png","emoji_e009.png","emoji_1f4de.png","emoji_1f4df.png","emoji_e00b.png",
			"emoji_e14b.png","emoji_e12a.png","emoji_e128.png","emoji_e141.png","emoji_1f509.png",
			"emoji_1f508.png","emoji_1f507.png","emoji_e325.png","emoji_1f515.png","emoji_e142.png",
			"emoji_e317.png","emoji_23f3.png","emoji_231b.png","emoji_23f0.png","emoji_231a.png",
			"emoji_e145.png","emoji_e144.png","emoji_1f50f.png","emoji_1f510.png","emoji_e03f.png",
			"emoji_1f50e.png","emoji_e10f.png","emoji_1f526.png","emoji_1f506.png","emoji_1f505.png",
			"emoji_1f50c.png","emoji_1f50b.png","emoji_e114.png","emoji_1f6c1.png","emoji_e13f.png",
			"emoji_1f6bf.png","emoji_e140.png","emoji_1f527.png","emoji_1f529.png","emoji_e116.png",
			"emoji_1f6aa.png","emoji_e30e.png","emoji_e311.png","emoji_e113.png","emoji_1f52a.png",
			"emoji_e30f.png","emoji_e13b.png","emoji_e12f.png","emoji_1f4b4.png","emoji_1f4b5.png",
			"emoji_1f4b7.png","emoji_1f4b6.png","emoji_1f4b3.png","emoji_1f4b8.png","emoji_e104.png",
			"emoji_1f4e7.png","emoji_1f4e5.png","emoji_1f4e4.png","emoji_2709.png","emoji_e103.png",
			"emoji_1f4e8.png","emoji_1f4ef.png","emoji_e101.png","emoji_1f4ea.png","emoji_1f4ec.png",
			"emoji_1f4ed.png","emoji_e102.png","emoji_1f4e6.png","emoji_e301.png","emoji_1f4c4.png",
			"emoji_1f4c3.png","emoji_1f4d1.png","emoji_1f4ca.png","emoji_1f4c8.png","emoji_1f4c9.png",
			"emoji_1f4dc.png","emoji_1f4cb.png","emoji_1f4c5.png","emoji_1f4c6.png","emoji_1f4c7.png",
			"emoji_1f4c1.png","emoji_1f4c2.png","emoji_e313.png","emoji_1f4cc.png","emoji_1f4ce.png",
			"emoji_2712.png","emoji_270f.png","emoji_1f4cf.png","emoji_1f4d0.png","emoji_1f4d5.png",
			"emoji_1f4d7.png","emoji_1f4d8.png","emoji_1f4d9.png","emoji_1f4d3.png","emoji_1f4d4.png",
			"emoji_1f4d2.png","emoji_1f4da.png","emoji_e148.png","emoji_1f516.png","emoji_1f4db.png",
			"emoji_1f52c.png","emoji_1f52d.png","emoji_1f4f0.png","emoji_e502.png","emoji_e324.png",
			"emoji_e03c.png","emoji_e30a.png","emoji_1f3bc.png","emoji_e03e.png","emoji_e326.png",
			"emoji_1f3b9.png","emoji_1f3bb.png","emoji_e042.png","emoji_e040.png","emoji_e041.png",
			"emoji_e12b.png","emoji_1f3ae.png","emoji_1f0cf.png","emoji_1f3b4.png","emoji_e12d.png",
			"emoji_1f3b2.png","emoji_e130.png","emoji_e42b.png","emoji_e42a.png","emoji_e018.png",
			"emoji_e016.png","emoji_e015.png","emoji_e42c.png","emoji_1f3c9.png","emoji_1f3b3.png",
			"emoji_e014.png","emoji_1f6b5.png","emoji_1f6b4.png","emoji_e132.png","emoji_1f3c7.png",
			"emoji_e131.png","emoji_e013.png","emoji_1f3c2.png","emoji_e42d.png","emoji_e017.png",
			"emoji_1f3a3.png","emoji_e045.png","emoji_e338.png","emoji_e30b.png","emoji_1f37c.png",
			"emoji_e047.png","emoji_e30c.png","emoji_e044.png","emoji_1f379.png","emoji_1f377.png",
			"emoji_e043.png","emoji_1f355.png","emoji_e120.png","emoji_e33b.png","emoji_1f357.png",
			"emoji_1f356.png","emoji_e33f.png","emoji_e341.png","emoji_1f364.png","emoji_e34c.png",
			"emoji_e344.png","emoji_1f365.png","emoji_e342.png","emoji_e33d.png","emoji_e33e.png",
			"emoji_e340.png","emoji_e34d.png","emoji_e343.png","emoji_e33c.png","emoji_e147.png",
			"emoji_e339.png","emoji_1f369.png","emoji_1f36e.png","emoji_e33a.png","emoji_1f368.png",
			"emoji_e43f.png","emoji_e34b.png","emoji_e046.png","emoji_1f36a.png","emoji_1f36b.png",
			"emoji_1f36c.png","emoji_1f36d.png","emoji_1f36f.png","emoji_e345.png","emoji_1f34f.png",
			"emoji_e346.png","emoji_1f34b.png","emoji_1f352.png","emoji_1f347.png","emoji_e348.png",
			"emoji_e347.png","emoji_1f351.png","emoji_1f348.png","emoji_1f34c.png","emoji_1f350.png",
			"emoji_1f34d.png","emoji_1f360.png","emoji_e34a.png","emoji_e349.png","emoji_1f33d.png", };
	
	/**
	 * places holds 102 names, at allNames[535] to allNames[636] (535 = 305 + 230).
	 */
	final String[] places = { "emoji_e036.png","emoji_1f3e1.png","emoji_e157.png","emoji_e038.png","emoji_e153.png",
			"emoji_e155.png","emoji_e14d.png","emoji_e156.png","emoji_e501.png","emoji_e158.png",
			"emoji_e43d.png","emoji_e037.png","emoji_e504.png","emoji_1f3e4.png","emoji_e44a.png",
			"emoji_e146.png","emoji_e505.png","emoji_e50a.png","emoji_e506.png","emoji_e122.png",
			"emoji_e508.png","emoji_e509.png","emoji_1f5fe.png","emoji_e03b.png","emoji_e04d.png",
			"emoji_e449.png","emoji_e44b.png","emoji_e51d.png","emoji_1f309.png","emoji_1f3a0.png",
			"emoji_e124.png","emoji_e121.png","emoji_e433.png","emoji_e202.png","emoji_e01c.png",
			"emoji_e135.png","emoji_1f6a3.png","emoji_2693.png","emoji_e10d.png","emoji_e01d.png",
			"emoji_e11f.png","emoji_1f681.png","emoji_1f682.png","emoji_1f68a.png","emoji_e039.png",
			"emoji_1f69e.png","emoji_1f686.png","emoji_e435.png","emoji_e01f.png","emoji_1f688.png",
			"emoji_e434.png","emoji_1f69d.png","emoji_1f68b.png","emoji_e01e.png","emoji_1f68e.png",
			"emoji_e159.png","emoji_1f68d.png","emoji_e42e.png","emoji_1f698.png","emoji_e01b.png",
			"emoji_e15a.png","emoji_1f696.png","emoji_1f69b.png","emoji_e42f.png","emoji_1f6a8.png",
			"emoji_e432.png","emoji_1f694.png","emoji_e430.png","emoji_e431.png","emoji_1f690.png",
			"emoji_e136.png","emoji_1f6a1.png","emoji_1f69f.png","emoji_1f6a0.png","emoji_1f69c.png",
			"emoji_e320.png","emoji_e150.png","emoji_e125.png","emoji_1f6a6.png","emoji_e14e.png",
			"emoji_e252.png","emoji_e137.png","emoji_e209.png","emoji_e03a.png","emoji_1f3ee.png",
			"emoji_e133.png","emoji_e123.png","emoji_1f5ff.png","emoji_1f3aa.png","emoji_1f3ad.png",
			"emoji_1f4cd.png","emoji_1f6a9.png","emoji_e50b.png","emoji_e514.png","emoji_e50e.png",
			"emoji_e513.png","emoji_e50c.png","emoji_e50d.png","emoji_e511.png","emoji_e50f.png",
			"emoji_e512.png","emoji_e510.png", };
	
	/**
	 * symbols holds 207 names, at allNames[637] to allNames[843], the end of the flat list. Names
	 * here are not unique: emoji_1f504.png is at index 27 and again at 34. A front-to-back search
	 * by name finds 27 and never 34, and a set built from this array has 206 members, not 207.
	 */
	final String[] symbols = { "emoji_e21c.png","emoji_e21d.png","emoji_e21e.png","emoji_e21f.png","emoji_e220.png",
			"emoji_e221.png","emoji_e222.png","emoji_e223.png","emoji_e224.png","emoji_e225.png",
			"emoji_1f51f.png","emoji_1f522.png","emoji_e210.png","emoji_1f523.png","emoji_e232.png",
			"emoji_e233.png","emoji_e235.png","emoji_e234.png","emoji_1f520.png","emoji_1f521.png",
			"emoji_1f524.png","emoji_e236.png","emoji_e237.png","emoji_e238.png","emoji_e239.png",
			"emoji_2194.png","emoji_2195.png","emoji_1f504.png","emoji_e23b.png","emoji_e23a.png",
			"emoji_1f53c.png","emoji_1f53d.png","emoji_21a9.png","emoji_21aa.png","emoji_1f504.png",
			"emoji_e23d.png","emoji_e23c.png","emoji_23eb.png","emoji_23ec.png","emoji_2935.png",
			"emoji_2934.png","emoji_e24d.png","emoji_1f500.png","emoji_1f501.png","emoji_1f502.png",
			"emoji_e212.png","emoji_e213.png","emoji_e214.png","emoji_1f193.png","emoji_1f196.png",
			"emoji_e20b.png","emoji_e507.png","emoji_e203.png","emoji_e22c.png","emoji_e22b.png",
			"emoji_e22a.png","emoji_1f234.png","emoji_1f232.png","emoji_e226.png","emoji_e227.png",
			"emoji_e22d.png","emoji_e215.png","emoji_e216.png","emoji_e151.png","emoji_e138.png",
			"emoji_e139.png","emoji_e13a.png","emoji_e309.png","emoji_1f6b0.png","emoji_1f6ae.png",
			"emoji_e14f.png","emoji_e20a.png","emoji_e208.png","emoji_e217.png","emoji_e218.png",
			"emoji_e228.png","emoji_24c2.png","emoji_1f6c2.png","emoji_1f6c4.png","emoji_1f6c5.png",
			"emoji_1f6c3.png","emoji_1f251.png","emoji_e315.png","emoji_e30d.png","emoji_1f191.png",
			"emoji_1f198.png","emoji_e229.png","emoji_1f6ab.png","emoji_e207.png","emoji_1f4f5.png",
			"emoji_1f6af.png","emoji_1f6b1.png","emoji_1f6b3.png","emoji_1f6b7.png","emoji_1f6b8.png",
			"emoji_26d4.png","emoji_e206.png","emoji_2747.png","emoji_274e.png","emoji_2705.png",
			"emoji_e205.png","emoji_e204.png","emoji_e12e.png","emoji_e250.png","emoji_e251.png",
			"emoji_e532.png","emoji_e533.png","emoji_e534.png","emoji_e535.png","emoji_1f4a0.png",
			"emoji_e211.png","emoji_267b.png","emoji_e23f.png","emoji_e240.png","emoji_e241.png",
			"emoji_e242.png","emoji_e243.png","emoji_e244.png","emoji_e245.png","emoji_e246.png",
			"emoji_e247.png","emoji_e248.png","emoji_e249.png","emoji_e24a.png","emoji_e24b.png",
			"emoji_e23e.png","emoji_e154.png","emoji_e14a.png","emoji_1f4b2.png","emoji_e149.png",
			"emoji_e24e.png","emoji_e24f.png","emoji_e537.png","emoji_e12c.png","emoji_3030.png",
			"emoji_e24c.png","emoji_1f51a.png","emoji_1f519.png","emoji_1f51b.png","emoji_1f51c.png",
			"emoji_e333.png","emoji_e332.png","emoji_e021.png","emoji_e020.png","emoji_e337.png",
			"emoji_e336.png","emoji_1f503.png","emoji_e02f.png","emoji_1f567.png","emoji_e024.png",
			"emoji_1f55c.png","emoji_e025.png","emoji_1f55d.png","emoji_e026.png","emoji_1f55e.png",
			"emoji_e027.png","emoji_1f55f.png","emoji_e028.png","emoji_1f560.png","emoji_e029.png",
			"emoji_e02a.png","emoji_e02b.png","emoji_e02c.png","emoji_e02d.png","emoji_e02e.png",
			"emoji_1f561.png","emoji_1f562.png","emoji_1f563.png","emoji_1f564.png","emoji_1f565.png",
			"emoji_1f566.png","emoji_2716.png","emoji_2795.png","emoji_2796.png","emoji_2797.png",
			"emoji_e20e.png","emoji_e20c.png","emoji_e20f.png","emoji_e20d.png","emoji_1f4ae.png",
			"emoji_1f4af.png","emoji_2714.png","emoji_2611.png","emoji_1f518.png","emoji_1f517.png",
			"emoji_27b0.png","emoji_e031.png","emoji_e21a.png","emoji_e21b.png","emoji_25fc.png",
			"emoji_25fb.png","emoji_25fe.png","emoji_25fd.png","emoji_25aa.png","emoji_25ab.png",
			"emoji_1f53a.png","emoji_2b1c.png","emoji_2b1b.png","emoji_26ab.png","emoji_26aa.png",
			"emoji_e219.png","emoji_1f535.png","emoji_1f53b.png","emoji_1f536.png","emoji_1f537.png",
			"emoji_1f538.png","emoji_1f539.png", };

	/**
	 * The five categories joined into one list of 844 names (189 + 116 + 230 + 102 + 207). It is
	 * filled from its own literal, not from the fields above. The two agree only while every edit
	 * is made in both places at the same position. Field order does not matter here, because
	 * buildAllNames reads no instance field.
	 */
	final String[] allNames = buildAllNames();
	
	/**
	 * Names the caller picks, stored with a priority through addEntry. This cache is separate from
	 * the tables above. Nothing in this class checks that an added name appears in any of them.
	 */
	final PriorityCache<String, String> cache = new PriorityCache<String, String>();

	/**
	 * Returns a new array of the keys now in the cache, in the iteration order of the map that
	 * toMap returns. The array passed to toArray only sizes the result. If the key set holds more
	 * entries than cache.size, toArray allocates a larger array. If it holds fewer, the slot right
	 * after the last key is set to null, and the rest of the array is left as it was. With an
	 * empty key set and cache.size of 0, the result is an empty array.
	 */
	public final String[] getKeys() {
		// Example: after two distinct names are added and cache.size is 2, the result holds
		// exactly those two names. The array is new on every call, so editing it leaves the cache
		// unchanged.
		return cache.toMap().keySet().toArray(new String[cache.size]);
	}
	/**
	 * The name serves as both key and value, so getKeys returns exactly the names added here.
	 * Adding the same name twice addresses the same key; PriorityCache decides how the second
	 * priority relates to the first. Nothing here rejects a name that is absent from allNames, and
	 * nothing limits the priority's range.
	 */
	public final void addEntry(final String value, final int priority) {
		// Example: addEntry("emoji_e415.png", 3) stores that name as both key and value with
		// priority 3, and a later getKeys includes "emoji_e415.png".
		this.cache.put(value, value, priority);
	}

    // All categories in order (faces, animals, objects, places, symbols), duplicates kept
    private static String[] buildAllNames() {
        // Lists faces, animals, objects, places and symbols, entry for entry and in that order.
        // The offsets noted on each category (189, 305, 535, 637) and the total of 844 all depend
        // on that order. The method is called from the allNames field initializer, so it runs once
        // per constructed instance, and each call returns a new array.
        return new String[] { "emoji_e415.png", "emoji_e057.png","emoji_1f600.png","emoji_e056.png","emoji_e414.png",
			"emoji_e405.png","emoji_e106.png","emoji_e418.png","emoji_e417.png","emoji_1f617.png",
			"emoji_1f619.png","emoji_e105.png","emoji_e409.png","emoji_1f61b.png","emoji_e40d.png",
			"emoji_e404.png","emoji_e403.png","emoji_e40a.png","emoji_e40e.png","emoji_e058.png",
			"emoji_e406.png","emoji_e413.png","emoji_e412.png","emoji_e411.png","emoji_e408.png",
			"emoji_e401.png","emoji_e40f.png","emoji_1f605.png","emoji_e108.png","emoji_1f629.png",
			"emoji_1f62b.png","emoji_e40b.png","emoji_e107.png","emoji_e059.png","emoji_e416.png",
			"emoji_1f624.png","emoji_e407.png","emoji_1f606.png","emoji_1f60b.png","emoji_e40c.png",
			"emoji_1f60e.png","emoji_1f634.png","emoji_1f635.png","emoji_e410.png","emoji_1f61f.png",
			"emoji_1f626.png","emoji_1f627.png","emoji_1f608.png","emoji_e11a.png","emoji_1f62e.png",
			"emoji_1f62c.png","emoji_1f610.png","emoji_1f615.png","emoji_1f62f.png","emoji_1f636.png",
			"emoji_1f607.png","emoji_e402.png","emoji_1f611.png","emoji_e516.png","emoji_e517.png",
			"emoji_e152.png","emoji_e51b.png","emoji_e51e.png","emoji_e51a.png","emoji_e001.png",
			"emoji_e002.png","emoji_e004.png","emoji_e005.png","emoji_e518.png","emoji_e519.png",
			"emoji_e515.png","emoji_e04e.png","emoji_e51c.png","emoji_1f63a.png","emoji_1f638.png",
			"emoji_1f63b.png","emoji_1f63d.png","emoji_1f63c.png","emoji_1f640.png","emoji_1f63f.png",
			"emoji_1f639.png","emoji_1f63e.png","emoji_1f479.png","emoji_1f47a.png","emoji_1f648.png",
			"emoji_1f649.png","emoji_1f64a.png","emoji_e11c.png","emoji_e10c.png","emoji_e05a.png",
			"emoji_e11d.png","emoji_e32e.png","emoji_e335.png","emoji_1f4ab.png","emoji_1f4a5.png",
			"emoji_e334.png","emoji_e331.png","emoji_1f4a7.png","emoji_e13c.png","emoji_e330.png",
			"emoji_e41b.png","emoji_e419.png","emoji_e41a.png","emoji_1f445.png","emoji_e41c.png",
			"emoji_e00e.png","emoji_e421.png","emoji_e420.png","emoji_e00d.png","emoji_e010.png",
			"emoji_e011.png","emoji_e41e.png","emoji_e012.png","emoji_e422.png","emoji_e22e.png",
			"emoji_e22f.png","emoji_e231.png","emoji_e230.png","emoji_e427.png","emoji_e41d.png",
			"emoji_e00f.png","emoji_e41f.png","emoji_e14c.png","emoji_e201.png","emoji_e115.png",
			"emoji_e51f.png","emoji_e428.png","emoji_1f46a.png","emoji_1f46c.png","emoji_1f46d.png",
			"emoji_e111.png","emoji_e425.png","emoji_e429.png","emoji_e424.png","emoji_e423.png",
			"emoji_e253.png","emoji_1f64b.png","emoji_e31e.png","emoji_e31f.png","emoji_e31d.png",
			"emoji_1f470.png","emoji_1f64e.png","emoji_1f64d.png","emoji_e426.png","emoji_e503.png",
			"emoji_e10e.png","emoji_e318.png","emoji_e007.png","emoji_1f45e.png","emoji_e31a.png",
			"emoji_e13e.png","emoji_e31b.png","emoji_e006.png","emoji_e302.png","emoji_1f45a.png",
			"emoji_e319.png","emoji_1f3bd.png","emoji_1f456.png","emoji_e321.png","emoji_e322.png",
			"emoji_e11e.png","emoji_e323.png","emoji_1f45d.png","emoji_1f45b.png","emoji_1f453.png",
			"emoji_e314.png","emoji_e43c.png","emoji_e31c.png","emoji_e32c.png","emoji_e32a.png",
			"emoji_e32d.png","emoji_e32b.png","emoji_e022.png","emoji_e023.png","emoji_e328.png",
			"emoji_e327.png","emoji_1f495.png","emoji_1f496.png","emoji_1f49e.png","emoji_e329.png",
			"emoji_1f48c.png","emoji_e003.png","emoji_e034.png","emoji_e035.png","emoji_1f464.png",
			"emoji_1f465.png","emoji_1f4ac.png","emoji_e536.png","emoji_1f4ad.png",
			"emoji_e052.png","emoji_e52a.png","emoji_e04f.png","emoji_e053.png","emoji_e524.png",
			"emoji_e52c.png","emoji_e531.png","emoji_e050.png","emoji_e527.png","emoji_e051.png",
			"emoji_e10b.png","emoji_1f43d.png","emoji_e52b.png","emoji_e52f.png","emoji_e109.png",
			"emoji_e528.png","emoji_e01a.png","emoji_e529.png","emoji_e526.png","emoji_1f43c.png",
			"emoji_e055.png","emoji_e521.png","emoji_e523.png","emoji_1f425.png","emoji_1f423.png",
			"emoji_e52e.png","emoji_e52d.png","emoji_1f422.png","emoji_e525.png","emoji_1f41d.png",
			"emoji_1f41c.png","emoji_1f41e.png","emoji_1f40c.png","emoji_e10a.png","emoji_e441.png",
			"emoji_e522.png","emoji_e019.png","emoji_e520.png","emoji_e054.png","emoji_1f40b.png",
			"emoji_1f404.png","emoji_1f40f.png","emoji_1f400.png","emoji_1f403.png","emoji_1f405.png",
			"emoji_1f407.png","emoji_1f409.png","emoji_e134.png","emoji_1f410.png","emoji_1f413.png",
			"emoji_1f415.png","emoji_1f416.png","emoji_1f401.png","emoji_1f402.png","emoji_1f432.png",
			"emoji_1f421.png","emoji_1f40a.png","emoji_e530.png","emoji_1f42a.png","emoji_1f406.png",
			"emoji_1f408.png","emoji_1f429.png","emoji_1f43e.png","emoji_e306.png","emoji_e030.png",
			"emoji_e304.png","emoji_e110.png","emoji_e032.png","emoji_e305.png","emoji_e303.png",
			"emoji_e118.png","emoji_e447.png","emoji_e119.png","emoji_1f33f.png","emoji_e444.png",
			"emoji_1f344.png","emoji_e308.png","emoji_e307.png","emoji_1f332.png","emoji_1f333.png",
			"emoji_1f330.png","emoji_1f331.png","emoji_1f33c.png","emoji_1f310.png","emoji_1f31e.png",
			"emoji_1f31d.png","emoji_1f31a.png","emoji_1f311.png","emoji_1f312.png","emoji_1f313.png",
			"emoji_1f314.png","emoji_1f315.png","emoji_1f316.png","emoji_1f317.png","emoji_1f318.png",
			"emoji_1f31c.png","emoji_1f31b.png","emoji_e04c.png","emoji_1f30d.png","emoji_1f30e.png",
			"emoji_1f30f.png","emoji_1f30b.png","emoji_1f30c.png","emoji_1f320.png","emoji_e32f.png",
			"emoji_e04a.png","emoji_26c5.png","emoji_e049.png","emoji_e13d.png","emoji_e04b.png",
			"emoji_2744.png","emoji_e048.png","emoji_e443.png","emoji_1f301.png","emoji_e44c.png",
			"emoji_e43e.png",
			"emoji_e436.png","emoji_e437.png","emoji_e438.png","emoji_e43a.png","emoji_e439.png",
			"emoji_e43b.png","emoji_e117.png","emoji_e440.png","emoji_e442.png","emoji_e446.png",
			"emoji_e445.png","emoji_e11b.png","emoji_e448.png","emoji_e033.png","emoji_e112.png",
			"emoji_1f38b.png","emoji_e312.png","emoji_1f38a.png","emoji_e310.png","emoji_e143.png",
			"emoji_1f52e.png","emoji_e03d.png","emoji_e008.png","emoji_1f4f9.png","emoji_e129.png",
			"emoji_e126.png","emoji_e127.png","emoji_e316.png","emoji_1f4be.png","emoji_e00c.png",
			"emoji_e00a.png","emoji_e009.png","emoji_1f4de.png","emoji_1f4df.png","emoji_e00b.png",
			"emoji_e14b.png","emoji_e12a.png","emoji_e128.png","emoji_e141.png","emoji_1f509.png",
			"emoji_1f508.png","emoji_1f507.png","emoji_e325.png","emoji_1f515.png","emoji_e142.png",
			"emoji_e317.png","emoji_23f3.png","emoji_231b.png","emoji_23f0.png","emoji_231a.png",
			"emoji_e145.png","emoji_e144.png","emoji_1f50f.png","emoji_1f510.png","emoji_e03f.png",
			"emoji_1f50e.png","emoji_e10f.png","emoji_1f526.png","emoji_1f506.png","emoji_1f505.png",
			"emoji_1f50c.png","emoji_1f50b.png","emoji_e114.png","emoji_1f6c1.png","emoji_e13f.png",
			"emoji_1f6bf.png","emoji_e140.png","emoji_1f527.png","emoji_1f529.png","emoji_e116.png",
			"emoji_1f6aa.png","emoji_e30e.png","emoji_e311.png","emoji_e113.png","emoji_1f52a.png",
			"emoji_e30f.png","emoji_e13b.png","emoji_e12f.png","emoji_1f4b4.png","emoji_1f4b5.png",
			"emoji_1f4b7.png","emoji_1f4b6.png","emoji_1f4b3.png","emoji_1f4b8.png","emoji_e104.png",
			"emoji_1f4e7.png","emoji_1f4e5.png","emoji_1f4e4.png","emoji_2709.png","emoji_e103.png",
			"emoji_1f4e8.png","emoji_1f4ef.png","emoji_e101.png","emoji_1f4ea.png","emoji_1f4ec.png",
			"emoji_1f4ed.png","emoji_e102.png","emoji_1f4e6.png","emoji_e301.png","emoji_1f4c4.png",
			"emoji_1f4c3.png","emoji_1f4d1.png","emoji_1f4ca.png","emoji_1f4c8.png","emoji_1f4c9.png",
			"emoji_1f4dc.png","emoji_1f4cb.png","emoji_1f4c5.png","emoji_1f4c6.png","emoji_1f4c7.png",
			"emoji_1f4c1.png","emoji_1f4c2.png","emoji_e313.png","emoji_1f4cc.png","emoji_1f4ce.png",
			"emoji_2712.png","emoji_270f.png","emoji_1f4cf.png","emoji_1f4d0.png","emoji_1f4d5.png",
			"emoji_1f4d7.png","emoji_1f4d8.png","emoji_1f4d9.png","emoji_1f4d3.png","emoji_1f4d4.png",
			"emoji_1f4d2.png","emoji_1f4da.png","emoji_e148.png","emoji_1f516.png","emoji_1f4db.png",
			"emoji_1f52c.png","emoji_1f52d.png","emoji_1f4f0.png","emoji_e502.png","emoji_e324.png",
			"emoji_e03c.png","emoji_e30a.png","emoji_1f3bc.png","emoji_e03e.png","emoji_e326.png",
			"emoji_1f3b9.png","emoji_1f3bb.png","emoji_e042.png","emoji_e040.png","emoji_e041.png",
			"emoji_e12b.png","emoji_1f3ae.png","emoji_1f0cf.png","emoji_1f3b4.png","emoji_e12d.png",
			"emoji_1f3b2.png","emoji_e130.png","emoji_e42b.png","emoji_e42a.png","emoji_e018.png",
			"emoji_e016.png","emoji_e015.png","emoji_e42c.png","emoji_1f3c9.png","emoji_1f3b3.png",
			"emoji_e014.png","emoji_1f6b5.png","emoji_1f6b4.png","emoji_e132.png","emoji_1f3c7.png",
			"emoji_e131.png","emoji_e013.png","emoji_1f3c2.png","emoji_e42d.png","emoji_e017.png",
			"emoji_1f3a3.png","emoji_e045.png","emoji_e338.png","emoji_e30b.png","emoji_1f37c.png",
			"emoji_e047.png","emoji_e30c.png","emoji_e044.png","emoji_1f379.png","emoji_1f377.png",
			"emoji_e043.png","emoji_1f355.png","emoji_e120.png","emoji_e33b.png","emoji_1f357.png",
			"emoji_1f356.png","emoji_e33f.png","emoji_e341.png","emoji_1f364.png","emoji_e34c.png",
			"emoji_e344.png","emoji_1f365.png","emoji_e342.png","emoji_e33d.png","emoji_e33e.png",
			"emoji_e340.png","emoji_e34d.png","emoji_e343.png","emoji_e33c.png","emoji_e147.png",
			"emoji_e339.png","emoji_1f369.png","emoji_1f36e.png","emoji_e33a.png","emoji_1f368.png",
			"emoji_e43f.png","emoji_e34b.png","emoji_e046.png","emoji_1f36a.png","emoji_1f36b.png",
			"emoji_1f36c.png","emoji_1f36d.png","emoji_1f36f.png","emoji_e345.png","emoji_1f34f.png",
			"emoji_e346.png","emoji_1f34b.png","emoji_1f352.png","emoji_1f347.png","emoji_e348.png",
			"emoji_e347.png","emoji_1f351.png","emoji_1f348.png","emoji_1f34c.png","emoji_1f350.png",
			"emoji_1f34d.png","emoji_1f360.png","emoji_e34a.png","emoji_e349.png","emoji_1f33d.png",
			"emoji_e036.png","emoji_1f3e1.png","emoji_e157.png","emoji_e038.png","emoji_e153.png",
			"emoji_e155.png","emoji_e14d.png","emoji_e156.png","emoji_e501.png","emoji_e158.png",
			"emoji_e43d.png","emoji_e037.png","emoji_e504.png","emoji_1f3e4.png","emoji_e44a.png",
			"emoji_e146.png","emoji_e505.png","emoji_e50a.png","emoji_e506.png","emoji_e122.png",
			"emoji_e508.png","emoji_e509.png","emoji_1f5fe.png","emoji_e03b.png","emoji_e04d.png",
			"emoji_e449.png","emoji_e44b.png","emoji_e51d.png","emoji_1f309.png","emoji_1f3a0.png",
			"emoji_e124.png","emoji_e121.png","emoji_e433.png","emoji_e202.png","emoji_e01c.png",
			"emoji_e135.png","emoji_1f6a3.png","emoji_2693.png","emoji_e10d.png","emoji_e01d.png",
			"emoji_e11f.png","emoji_1f681.png","emoji_1f682.png","emoji_1f68a.png","emoji_e039.png",
			"emoji_1f69e.png","emoji_1f686.png","emoji_e435.png","emoji_e01f.png","emoji_1f688.png",
			"emoji_e434.png","emoji_1f69d.png","emoji_1f68b.png","emoji_e01e.png","emoji_1f68e.png",
			"emoji_e159.png","emoji_1f68d.png","emoji_e42e.png","emoji_1f698.png","emoji_e01b.png",
			"emoji_e15a.png","emoji_1f696.png","emoji_1f69b.png","emoji_e42f.png","emoji_1f6a8.png",
			"emoji_e432.png","emoji_1f694.png","emoji_e430.png","emoji_e431.png","emoji_1f690.png",
			"emoji_e136.png","emoji_1f6a1.png","emoji_1f69f.png","emoji_1f6a0.png","emoji_1f69c.png",
			"emoji_e320.png","emoji_e150.png","emoji_e125.png","emoji_1f6a6.png","emoji_e14e.png",
			"emoji_e252.png","emoji_e137.png","emoji_e209.png","emoji_e03a.png","emoji_1f3ee.png",
			"emoji_e133.png","emoji_e123.png","emoji_1f5ff.png","emoji_1f3aa.png","emoji_1f3ad.png",
			"emoji_1f4cd.png","emoji_1f6a9.png","emoji_e50b.png","emoji_e514.png","emoji_e50e.png",
			"emoji_e513.png","emoji_e50c.png","emoji_e50d.png","emoji_e511.png","emoji_e50f.png",
			"emoji_e512.png","emoji_e510.png",
			"emoji_e21c.png","emoji_e21d.png","emoji_e21e.png","emoji_e21f.png","emoji_e220.png",
			"emoji_e221.png","emoji_e222.png","emoji_e223.png","emoji_e224.png","emoji_e225.png",
			"emoji_1f51f.png","emoji_1f522.png","emoji_e210.png","emoji_1f523.png","emoji_e232.png",
			"emoji_e233.png","emoji_e235.png","emoji_e234.png","emoji_1f520.png","emoji_1f521.png",
			"emoji_1f524.png","emoji_e236.png","emoji_e237.png","emoji_e238.png","emoji_e239.png",
			"emoji_2194.png","emoji_2195.png","emoji_1f504.png","emoji_e23b.png","emoji_e23a.png",
			"emoji_1f53c.png","emoji_1f53d.png","emoji_21a9.png","emoji_21aa.png","emoji_1f504.png",
			"emoji_e23d.png","emoji_e23c.png","emoji_23eb.png","emoji_23ec.png","emoji_2935.png",
			"emoji_2934.png","emoji_e24d.png","emoji_1f500.png","emoji_1f501.png","emoji_1f502.png",
			"emoji_e212.png","emoji_e213.png","emoji_e214.png","emoji_1f193.png","emoji_1f196.png",
			"emoji_e20b.png","emoji_e507.png","emoji_e203.png","emoji_e22c.png","emoji_e22b.png",
			"emoji_e22a.png","emoji_1f234.png","emoji_1f232.png","emoji_e226.png","emoji_e227.png",
			"emoji_e22d.png","emoji_e215.png","emoji_e216.png","emoji_e151.png","emoji_e138.png",
			"emoji_e139.png","emoji_e13a.png","emoji_e309.png","emoji_1f6b0.png","emoji_1f6ae.png",
			"emoji_e14f.png","emoji_e20a.png","emoji_e208.png","emoji_e217.png","emoji_e218.png",
			"emoji_e228.png","emoji_24c2.png","emoji_1f6c2.png","emoji_1f6c4.png","emoji_1f6c5.png",
			"emoji_1f6c3.png","emoji_1f251.png","emoji_e315.png","emoji_e30d.png","emoji_1f191.png",
			"emoji_1f198.png","emoji_e229.png","emoji_1f6ab.png","emoji_e207.png","emoji_1f4f5.png",
			"emoji_1f6af.png","emoji_1f6b1.png","emoji_1f6b3.png","emoji_1f6b7.png","emoji_1f6b8.png",
			"emoji_26d4.png","emoji_e206.png","emoji_2747.png","emoji_274e.png","emoji_2705.png",
			"emoji_e205.png","emoji_e204.png","emoji_e12e.png","emoji_e250.png","emoji_e251.png",
			"emoji_e532.png","emoji_e533.png","emoji_e534.png","emoji_e535.png","emoji_1f4a0.png",
			"emoji_e211.png","emoji_267b.png","emoji_e23f.png","emoji_e240.png","emoji_e241.png",
			"emoji_e242.png","emoji_e243.png","emoji_e244.png","emoji_e245.png","emoji_e246.png",
			"emoji_e247.png","emoji_e248.png","emoji_e249.png","emoji_e24a.png","emoji_e24b.png",
			"emoji_e23e.png","emoji_e154.png","emoji_e14a.png","emoji_1f4b2.png","emoji_e149.png",
			"emoji_e24e.png","emoji_e24f.png","emoji_e537.png","emoji_e12c.png","emoji_3030.png",
			"emoji_e24c.png","emoji_1f51a.png","emoji_1f519.png","emoji_1f51b.png","emoji_1f51c.png",
			"emoji_e333.png","emoji_e332.png","emoji_e021.png","emoji_e020.png","emoji_e337.png",
			"emoji_e336.png","emoji_1f503.png","emoji_e02f.png","emoji_1f567.png","emoji_e024.png",
			"emoji_1f55c.png","emoji_e025.png","emoji_1f55d.png","emoji_e026.png","emoji_1f55e.png",
			"emoji_e027.png","emoji_1f55f.png","emoji_e028.png","emoji_1f560.png","emoji_e029.png",
			"emoji_e02a.png","emoji_e02b.png","emoji_e02c.png","emoji_e02d.png","emoji_e02e.png",
			"emoji_1f561.png","emoji_1f562.png","emoji_1f563.png","emoji_1f564.png","emoji_1f565.png",
			"emoji_1f566.png","emoji_2716.png","emoji_2795.png","emoji_2796.png","emoji_2797.png",
			"emoji_e20e.png","emoji_e20c.png","emoji_e20f.png","emoji_e20d.png","emoji_1f4ae.png",
			"emoji_1f4af.png","emoji_2714.png","emoji_2611.png","emoji_1f518.png","emoji_1f517.png",
			"emoji_27b0.png","emoji_e031.png","emoji_e21a.png","emoji_e21b.png","emoji_25fc.png",
			"emoji_25fb.png","emoji_25fe.png","emoji_25fd.png","emoji_25aa.png","emoji_25ab.png",
			"emoji_1f53a.png","emoji_2b1c.png","emoji_2b1b.png","emoji_26ab.png","emoji_26aa.png",
			"emoji_e219.png","emoji_1f535.png","emoji_1f53b.png","emoji_1f536.png","emoji_1f537.png",
			"emoji_1f538.png","emoji_1f539.png" };
    }
}
