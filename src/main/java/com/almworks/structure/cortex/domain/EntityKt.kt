package com.almworks.structure.cortex.domain
