package coverage2
