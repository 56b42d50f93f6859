// MRAID for the ad's page: window.mraid for the creative, window.mraidbridge for the native side.
// Each command goes to the native side as mraid:// and the JSON {"functionName": ..., "args": {...}},
// one at a time: the next leaves when the native side calls nativeCallComplete.
(function () {
	var listeners = {};
	var queue = [];
	var sending = false;
	var props = {
		state: 'loading', placementType: 'inline', viewable: false, supports: {},
		screenSize: {width: 0, height: 0}, size: {width: 0, height: 0},
		orientationProperties: {allowOrientationChange: true, forceOrientation: 'none'},
		resizeProperties: null, useCustomClose: false
	};

	function fire(event, args) {
		var list = (listeners[event] || []).slice();
		for (var i = 0; i < list.length; i++) {
			list[i].apply(null, args);
		}
	}

	function next() {
		sending = queue.length > 0;
		if (sending) {
			window.location = queue.shift();
		}
	}

	// booleans travel as the strings "true" and "false"
	function send(functionName, args) {
		queue.push('mraid://' + encodeURIComponent(JSON.stringify({functionName: functionName, args: args}, function (key, value) {
			return typeof value === 'boolean' ? String(value) : value;
		})));
		if (!sending) {
			next();
		}
	}

	window.mraidbridge = {
		fireChangeEvent: function (changed) {
			for (var name in changed) {
				props[name] = changed[name];
				if (name === 'state') {
					fire('stateChange', [changed.state]);
				} else if (name === 'viewable') {
					fire('viewableChange', [changed.viewable]);
				} else if (name === 'size') {
					fire('sizeChange', [changed.size.width, changed.size.height]);
				}
			}
		},
		fireReadyEvent: function () {
			fire('ready', []);
		},
		nativeCallComplete: function (command) {
			next();
		}
	};

	window.mraid = {
		getVersion: function () { return '2.0'; },
		getState: function () { return props.state; },
		getPlacementType: function () { return props.placementType; },
		isViewable: function () { return props.viewable; },
		getScreenSize: function () { return props.screenSize; },
		getSize: function () { return props.size; },
		supports: function (feature) { return props.supports[feature] === true; },
		addEventListener: function (event, listener) {
			(listeners[event] = listeners[event] || []).push(listener);
		},
		removeEventListener: function (event, listener) {
			var list = listeners[event] || [];
			if (listener === undefined) {
				list.length = 0;
			} else if (list.indexOf(listener) >= 0) {
				list.splice(list.indexOf(listener), 1);
			}
		},
		close: function () { send('close', {}); },
		expand: function () {
			send('expand', {shouldUseCustomClose: props.useCustomClose, lockOrientation: !props.orientationProperties.allowOrientationChange});
		},
		useCustomClose: function (flag) {
			props.useCustomClose = flag;
			send('usecustomclose', {shouldUseCustomClose: flag});
		},
		open: function (url) { send('open', {url: url}); },
		resize: function () { send('resize', {}); },
		setResizeProperties: function (properties) {
			props.resizeProperties = properties;
			send('setResizeProperties', {resizeProperties: properties});
		},
		getResizeProperties: function () { return props.resizeProperties; },
		setOrientationProperties: function (properties) {
			props.orientationProperties = properties;
			send('setOrientationProperties', {orientationProperties: properties});
		},
		getOrientationProperties: function () {
			send('getOrientationProperties', {});
			return props.orientationProperties;
		},
		playVideo: function (uri) { send('playVideo', {uri: uri}); },
		storePicture: function (uri) { send('storePicture', {uri: uri}); },
		createCalendarEvent: function (event) {
			send('createCalendarEvent', {start: event.start, end: event.end, location: event.location, summary: event.summary, description: event.description});
		}
	};
})();
