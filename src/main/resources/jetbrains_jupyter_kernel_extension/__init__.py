from .comm_target import register
